package jp.peldavio.online;

public class BattleSystemData {
	public String encountMessage; //エンカウントメッセージ
	public int itemPointS;
	public int itemPointW;

	public boolean tablet = false; //タブレットチェック
	public boolean cpu = false; //CPU戦チェック
	public boolean host = false; //ホストかそれ以外か
	public boolean start = false; //ゲーム進行状態チェック
	public boolean ready = false; //準備完了チェック
	public boolean finish = false; //終了チェック送信用
	public boolean autoMode = false; //オートモード
	public boolean autoItem = false; //オートアイテム状態
	public boolean itemLock = false; //アイテム解除用フラグ
	public boolean showAdvice = false; //アドバイス表示確認
	public boolean showCountDown = false; //秒数表示確認
	public boolean showDialogMvp = false; //MVPダイアログ表示確認
	public boolean showDialogError = false; //エラーダイアログ表示確認
	public boolean showItemView = true; //アイテムビュー表示確認
	public boolean showChatView = false; //チャットビュー表示確認
	public boolean loadImageBg = false; //背景画像読み込み制御
	public boolean loadImageEnemy = false; //敵画像読み込み制御
	public boolean disconnect = false; //切断検出用

	public int gameSetting = 0; //ゲームサーバーゲーム設定
	public int winPoint = 0; //勝点
	public int winPointEnable = 1; //勝点係数
	public int gold = 0; //ゴールド
	public int exp = 0; //経験値
	public int result = 0; //結果
	public int countDown = 0; //残り時間
	public int countDownType = 0; //カウントダウン種別
	public int state = 0; //状態
	public int playerCount = 0; //プレイヤー数
	public int playerCountMax = 0; //プレイヤー数(最大)
	public int timeCounter = 10000; //ターン制限用
	public int timeCounterMax = 10000; //ターン最大
	public int playTime = 0; //プレイ時間
	public int hostIndex = 0; //ホストサーバーindex
	public int hostId = 0;
	public int gunId = 0;
	public int enemyGunId = 0;
	public int currentTime = 0; //時間読み込み
	public int cpuCount = 0;
	public int userCount = 0;
	public int useKey = 0;

	public long startTime = 0; //開始時間
}
