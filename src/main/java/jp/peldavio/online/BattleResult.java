/*
 * Builds a battle result request, sends it and reports the gold and experience the server grants.
 * sendResult uses the sp mode to pick nine values and an endpoint from rif's result array, its
 * version name and the passed counts. It packs them into one hex query parameter and queues a
 * background task. The task first asks the server to delete the game-server entry for this user
 * and port, then sends the result. The JSON reply's get_gold and get_ex go to rif.setGoldExp.
 */
package jp.peldavio.online;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.common.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BattleResult {
	private ResultInterface rif;

//=========================
//基本処理
//=========================

	public interface ResultInterface{
		int[] getResultData();
		String getVersionName();
		void setGoldExp(int gold,int exp);
	}

	public BattleResult(ResultInterface rif){
		this.rif=rif;
	}

	public void remove(){
		rif=null;
	}

//=========================
//リザルト送信
//=========================

	//リザルト準備
	public void sendResult(int key,int damage,int support,int sp,int turn){
		// Dots are stripped before parsing, so "1.2.3" becomes 123; any other non-digit makes
		// parseInt throw NumberFormatException. rif is used without a null check, so this must run
		// before remove().
		final int ver=Integer.parseInt(rif.getVersionName().replaceAll("\\.",""));
		final int[] data=rif.getResultData();
		String url,url2;
		// Indexes 0 to 2 are port, game id and user id. The branches read further, up to index 7
		// in the default mode, 6 for sp 1, 4 for sp 3 and 3 for sp 2, so the array must be at
		// least that long.
		final int port=data[0];
		final int gameId=data[1];
		final int userId=data[2];
		int p1,p2,p3,p4,p5,p7,p8,p9;
		// Starts at 1 because the sp==3 branch never assigns p6.
		int p6=1;

		if(sp==1){
			p1=turn;
			p2=gameId;
			p3=userId;
			p4=key;
			p5=data[3];
			p6=data[4];
			p7=data[5];
			p8=data[6];
			p9=777;
			url2="http://api.example/api/vs_result.php";
		}else if(sp==2){
			p1=turn;
			p2=gameId;
			p3=userId;
			p4=key;
			p5=damage;
			p6=ver;
			p7=1;
			p8=data[3];
			p9=support;
			url2="http://api.example/api/vs_result_boss.php";
		}else if(sp==3){
			p1=gameId;
			p2=userId;
			p3=key;
			p4=damage;
			p5=ver;
			p7=data[3];
			p8=data[4];
			p9=support;
			url2="http://api.example/api/vs_result_gun.php";
		}else{
			p1=turn;
			p2=gameId;
			p3=userId;
			p4=key;
			p5=data[6];
			p6=data[4];
			p7=data[5];
			p8=data[3];
			p9=data[7];
			url2="https://api.example/api/vs_result_group.php";
		}
		//送信(符号ビットを落としてXOR)
		url=url2+"?param=01:"+Integer.toHexString((p1&0x7fffffff)^0x36614a4e)
				+"_02:"+Integer.toHexString((p2&0x7fffffff)^0x36614a4e)
				+"_03:"+Integer.toHexString((p3&0x7fffffff)^0x36614a4e)
				+"_04:"+Integer.toHexString((p4&0x7fffffff)^0x36614a4e)
				+"_05:"+Integer.toHexString((p5&0x7fffffff)^0x36614a4e)
				+"_06:"+Integer.toHexString((p6&0x7fffffff)^0x36614a4e)
				+"_07:"+Integer.toHexString((p7&0x7fffffff)^0x36614a4e)
				+"_08:"+Integer.toHexString((p8&0x7fffffff)^0x36614a4e)
				+"_09:"+Integer.toHexString((p9&0x7fffffff)^0x36614a4e);
		url2="http://api.example/udp/delete_data.php?cid="+userId+"&port_num="+port; //ゲームサーバー情報削除
		//リザルト送信
		sendResult(url,url2);
	}

	private void sendResult(String url,String url2){
		try{
			final SendResultAsync task=new SendResultAsync(this);
			// url2 is passed first, so the delete request always goes out before the result. A
			// rejected task is only logged, and then no result is sent.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url2,url);
		}catch(final RejectedExecutionException e){
			e.printStackTrace();
		}
	}

	private void sendResultPost(String json){
		try{
			final JSONObject mJson=new JSONObject(json);
			// A reply that is not JSON or lacks either key throws JSONException, which is only
			// logged, so setGoldExp is not called.
			final int gold=mJson.getInt("get_gold");
			final int exp=mJson.getInt("get_ex");

			if(rif!=null) rif.setGoldExp(gold,exp);

		}catch(final JSONException e){
			e.printStackTrace();
		}
	}
	private static class SendResultAsync extends AsyncTask<String,Void,String>{
		/**
		 * Holds the BattleResult weakly so a pending request does not keep it alive; if it has
		 * been collected, the reply is dropped.
		 */
		private WeakReference<BattleResult> reference;

		private SendResultAsync(BattleResult result){
			reference=new WeakReference<BattleResult>(result);
		}

		@Override protected String doInBackground(String... params){
			//ゲームサーバー情報削除
			Util.sendRequest(params[0]);
			return Util.sendRequest(params[1]);
		}

		@Override
		protected void onPostExecute(String result){
			final BattleResult mResult=reference!=null?reference.get():null;
			if(mResult==null) return;

			if(result!=null&&result.length()!=0){
				mResult.sendResultPost(result);
			}
		}
	}
}
