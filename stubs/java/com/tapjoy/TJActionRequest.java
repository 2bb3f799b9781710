// Stand-in for a Tapjoy SDK action request (see Tapjoy); the stand-in never makes one.
package com.tapjoy;

public interface TJActionRequest {
}
