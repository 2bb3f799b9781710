/*
 * Fetches the member menu page and twelve numbered category pages as raw HTML, with the session id
 * in a PHPSESSID query parameter, and stores each body in its own field. loadHtml issues its
 * twelve requests one after another for ids 1 to 12, so htmlN always holds the page for id=N.
 * Every request goes through the private load helper, which passes the SJIS charset argument to
 * Util.sendRequest.
 */
package jp.peldavio.data;

import jp.peldavio.common.Util;

public class UI1HtmlData {
	/**
	 * Each field stays null until its loader runs, and also holds null whenever Util.sendRequest
	 * returns null.
	 */
	public String htmlMenu = null;
	public String html1 = null;
	public String html2 = null;
	public String html3 = null;
	public String html4 = null;
	public String html5 = null;
	public String html6 = null;
	public String html7 = null;
	public String html8 = null;
	public String html9 = null;
	public String html10 = null;
	public String html11 = null;
	public String html12 = null;

	/**
	 * HTML
	 * @param sessionId
	 */
	public void loadHtmlMenu(String sessionId) {
		String apiUrl = "http://game.example/member/menu.php?PHPSESSID=" + sessionId;
		htmlMenu = load(apiUrl);
	}

	/**
	 * HTML
	 * @param sessionId
	 */
	public void loadHtml(String sessionId){
		html1 = load("http://game.example/member/cat.php?id=1&PHPSESSID=" + sessionId);
		html2 = load("http://game.example/member/cat.php?id=2&PHPSESSID=" + sessionId);
		html3 = load("http://game.example/member/cat.php?id=3&PHPSESSID=" + sessionId);
		html4 = load("http://game.example/member/cat.php?id=4&PHPSESSID=" + sessionId);

		html5 = load("http://game.example/member/cat.php?id=5&PHPSESSID=" + sessionId);
		html6 = load("http://game.example/member/cat.php?id=6&PHPSESSID=" + sessionId);
		html7 = load("http://game.example/member/cat.php?id=7&PHPSESSID=" + sessionId);
		html8 = load("http://game.example/member/cat.php?id=8&PHPSESSID=" + sessionId);

		html9 = load("http://game.example/member/cat.php?id=9&PHPSESSID=" + sessionId);
		html10 = load("http://game.example/member/cat.php?id=10&PHPSESSID=" + sessionId);
		html11 = load("http://game.example/member/cat.php?id=11&PHPSESSID=" + sessionId);
		html12 = load("http://game.example/member/cat.php?id=12&PHPSESSID=" + sessionId);
	}

	private String load(String url) {
		String html = Util.sendRequest(url, "SJIS");
		return html;
	}
}
