/*
 * Fetches the member menu page and twelve numbered category pages as raw HTML strings over HTTP,
 * and keeps each body in its own public field. Both load methods build a URL that carries the
 * session id as a PHPSESSID query parameter, then pass it to load, which requests it with the SJIS
 * charset argument. Fields stay null until their load method runs. The two loaders are
 * independent, so callers may invoke either, or both in any order.
 */
package jp.peldavio.data;

import jp.peldavio.common.Util;

public class CatHtmlData {

	/**
	 * Holds whatever Util.sendRequest returned for the menu page; it is null before loadMenuHtml
	 * runs and also when that call yields null.
	 */
	public String menuHtml = null;

	public String catHtml1 = null;
	public String catHtml2 = null;
	public String catHtml3 = null;
	public String catHtml4 = null;
	public String catHtml5 = null;
	public String catHtml6 = null;
	public String catHtml7 = null;
	public String catHtml8 = null;
	public String catHtml9 = null;
	public String catHtml10 = null;
	public String catHtml11 = null;
	public String catHtml12 = null;

	/**
	 * HTML
	 * @param session_id
	 */
	public void loadMenuHtml(String session_id){
		String api_url = "http://game.example/member/menu.php?PHPSESSID="+session_id;
		this.menuHtml = this.load(api_url);
	}

	/**
	 * HTML
	 * @param session_id
	 */
	public void loadCatHtml(String session_id){
		// Twelve blocking requests run one after another for ids 1 through 12, so catHtmlN always
		// holds the page for id=N; each result is stored as returned, null included.
		String api_url1 = "http://game.example/member/cat.php?id=1&PHPSESSID="+session_id;
		this.catHtml1 = this.load(api_url1);
		String api_url2 = "http://game.example/member/cat.php?id=2&PHPSESSID="+session_id;
		this.catHtml2 = this.load(api_url2);
		String api_url3 = "http://game.example/member/cat.php?id=3&PHPSESSID="+session_id;
		this.catHtml3 = this.load(api_url3);
		String api_url4 = "http://game.example/member/cat.php?id=4&PHPSESSID="+session_id;
		this.catHtml4 = this.load(api_url4);

		String api_url5 = "http://game.example/member/cat.php?id=5&PHPSESSID="+session_id;
		this.catHtml5 = this.load(api_url5);
		String api_url6 = "http://game.example/member/cat.php?id=6&PHPSESSID="+session_id;
		this.catHtml6 = this.load(api_url6);
		String api_url7 = "http://game.example/member/cat.php?id=7&PHPSESSID="+session_id;
		this.catHtml7 = this.load(api_url7);
		String api_url8 = "http://game.example/member/cat.php?id=8&PHPSESSID="+session_id;
		this.catHtml8 = this.load(api_url8);

		String api_url9 = "http://game.example/member/cat.php?id=9&PHPSESSID="+session_id;
		this.catHtml9 = this.load(api_url9);
		String api_url10 = "http://game.example/member/cat.php?id=10&PHPSESSID="+session_id;
		this.catHtml10 = this.load(api_url10);
		String api_url11 = "http://game.example/member/cat.php?id=11&PHPSESSID="+session_id;
		this.catHtml11 = this.load(api_url11);
		String api_url12 = "http://game.example/member/cat.php?id=12&PHPSESSID="+session_id;
		this.catHtml12 = this.load(api_url12);
	}

	/**
	 * Shared by both loaders, so every page is requested with the same "SJIS" charset argument.
	 */
	public String load(String url){
		String html = Util.sendRequest(url, "SJIS");
		return html;
	}
}
