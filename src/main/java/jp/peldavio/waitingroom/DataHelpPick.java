/*
 * Builds and draws a two-column help panel: a title column and a message column, each wrapped to a
 * fixed width over a filled rectangle, plus an optional line path ending in a labelled circle.
 * Call setPos and set textPaint before setMsg; setMsg builds the two frames that draw reads at
 * index 0 and 1, so draw needs it first. createCircleLabel reads circleX and circleY, so those
 * must be set before it.
 */
package jp.peldavio.waitingroom;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;

class DataHelpPick {
    Paint helpRectPaint;
    Paint linePaint;
    private DataLabel mCircleLabel;
    private float mBaseX;
    private float mBaseY;
    Path linePath;
    float circleX;
    float circleY;
    float circleRadius;
    Paint circlePaint;
    Paint circlePaintStroke;
    Paint textPaint;
    Paint titleRectPaint;
    private ArrayList<RectF> mFrameList = new ArrayList<RectF>();
    private ArrayList<DataLabel> mLabelList = new ArrayList<DataLabel>();

    DataHelpPick() {

    }

    void draw(Canvas canvas) {
        // The circle and its label are drawn only when linePath is set, and mCircleLabel must then
        // already exist from createCircleLabel.
        if( linePath != null ){
            canvas.drawPath( linePath, linePaint );
            canvas.drawCircle( circleX, circleY, circleRadius, circlePaintStroke );
            canvas.drawCircle( circleX, circleY, circleRadius, circlePaint );
            mCircleLabel.draw( canvas );
        }

        float x;
        float y;
        x = mBaseX;
        y = mBaseY;
        // フレーム
        canvas.drawRect( mFrameList.get(0), titleRectPaint );
        canvas.drawRect( mFrameList.get(1), helpRectPaint );

        // ラベル
        for( DataLabel l : mLabelList ){
            l.draw( x, y, canvas );
        }
    }

    void createCircleLabel( String str, Paint paint ){
        DataLabel label = new DataLabel();
        label.paint = paint;
        label.setTextCenter( str, circleX, circleY + 2 );
        mCircleLabel = label;
    }

    void setPos( float x, float y ) {
        mBaseX = x;
        mBaseY = y;
    }

    /**
     * The title column starts at x 0 with a text width of 235, and the message column starts at
     * 265 with a width of 515. Both frames are then stretched to the lower bottom so the columns
     * line up. Each call appends labels and frames, and draw reads only the first two frames.
     */
    void setMsg( String title, String msg ) {
        setLabelList( 0, 235, title );
        setLabelList( 265, 515, msg );
        RectF rectT = mFrameList.get(0);
        RectF rectH = mFrameList.get(1);
        float b;

        if( rectT.bottom > rectH.bottom ){
            b = rectT.bottom;
        } else {
            b = rectH.bottom;
        }

        rectT.bottom = b;
        rectH.bottom = b;
    }

    /**
     * Wraps each line to width w by dropping characters from the end until it fits, then inserts
     * the rest as the next line. The loop reaches that inserted line later and splits it again if
     * needed.
     */
    private void setLabelList( float minX, float w, String msgSrc ) {
        float commonMargin = 10;
        ArrayList<DataLabel> labelList = mLabelList;
        Paint textPaint = this.textPaint;
        float x = minX + commonMargin;

        // 画面サイズ内に収める
        String[] arr = msgSrc.split("\n");
        ArrayList<String> lines = new ArrayList<String>(Arrays.asList(arr) );

        for( int i = 0; i < lines.size(); i++ ){
            String line = lines.get(i);
            float cw = textPaint.measureText( line );

            if( cw > w ){
                int len = line.length();
                String[] tArr = {line,""};

                while( cw > w ){
                    len--;
                    tArr[0] = line.substring(0, len);
                    cw = textPaint.measureText( tArr[0] );
                }

                tArr[1] = line.substring(len, line.length() );
                lines.set( i, tArr[0] );
                lines.add( i + 1, tArr[1] );
            }
        }

        // getFontMetrics(null) returns the recommended line spacing h. Each line's vertical centre
        // is placed at y + h/2 + 2. Example: h 30 gives centres 17, 49 and 81 for three lines,
        // ending with y 96 and a frame height of 98.
        float h = textPaint.getFontMetrics( null );
        float y = 0;

        for( String line : lines ){
            y += h / 2 + 2;
            DataLabel newLabel = new DataLabel();
            newLabel.paint = textPaint;
            newLabel.setTextCenterY( line, x, y );
            labelList.add( newLabel );
            y += h / 2;
        }

        // The frame's left edge is mBaseX + minX, and its width is w plus a 10-pixel margin on
        // each side.
        RectF rectF = new RectF();
        rectF.left = mBaseX + x - commonMargin;
        rectF.top = mBaseY;
        rectF.right = rectF.left + w;
        rectF.right += commonMargin * 2;
        rectF.bottom = rectF.top + (y + 2);
        mFrameList.add(rectF);
    }

    /**
     * Height of the title frame, which after setMsg equals the message frame's height.
     */
    float getRectHeight() {
        RectF r = mFrameList.get(0);
        return r.bottom - r.top;
    }

}
