/*
 * Shows text one character at a time every 70 ms in a TextView, with either a looping typing
 * effect or a voice clip that is started first on a background thread. A Handler drives the
 * typing: message 0 starts the sound and shows the first character, and each message 1 shows the
 * next. Releasing a touch on the scroll view skips straight to the full text. typeSession changes
 * on each start, stop and skip, so a voice task that finishes late does not resume typing.
 */
package jp.peldavio.common;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.peldavio.nora.R;

public class TypeTextView {

    private boolean scroll = false;
    private int viewIndex = 0;
    /**
     * Once more than this many characters are shown, the view scrolls to the bottom after each new
     * one.
     */
    private int scrollIndex = 50;

    private String allText = "";
    private String viewText = "";
    private String voiceUrl = "";

    /**
     * Set by a skip or when typing finishes with sound enabled; it makes repeated skipTypeText
     * calls do nothing.
     */
    public boolean skipped = false;
    // Changes whenever typing is started, stopped or skipped, so a pending voice task can tell
    // it belongs to an earlier run.
    private int typeSession = 0;

    private TextView textView;
    private ScrollView scrollView;
    private SoundLite soundLite;

    /**
     * The typing effect is loaded here so that startTypeSe later finds its sample already loaded.
     */
    public TypeTextView(TextView textView, ScrollView scrollView, SoundLite soundLite){
        this.textView = textView;
        this.scrollView = scrollView;
        this.soundLite = soundLite;

        if(this.scrollView != null){
            this.scroll = true;
            this.scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                        skipTypeText();
                    }
                    // Returning false lets the scroll view still handle the touch itself.
                    return false;
                }
            });
        }
        if(this.soundLite != null){
            this.soundLite.loadSe(R.raw.se_typing);
        }
    }

    public void initMessage(){
        this.viewIndex = 0;
        this.viewText = "";
    }

    public void remove(){
        if(this.soundLite != null){
            this.soundLite.remove();
            this.soundLite = null;
        }
        this.textView = null;
        this.scrollView = null;
    }

    /**
     * Stops any earlier run first, so its pending messages and sounds cannot mix with the new
     * text.
     */
    public void startTypeText(String text){
        this.stopTypeText();
        this.skipped = false;
        this.allText = text;
        this.initMessage();
        this.textView.setText("");
        this.typeTextHandler.sendEmptyMessage(0);
    }

    public void startTypeText(String text, String voiceUrl){

        // voiceUrl stays set for later startTypeText(String) calls until it is replaced.
        this.voiceUrl = voiceUrl;

        // テキストを更新する
        this.startTypeText(text);
    }

    public void stopTypeText(){
        if(this.soundLite != null){
            this.soundLite.stopTypeSe();
            if(this.voiceUrl != null && !this.voiceUrl.isEmpty()){
                this.soundLite.stopVoice();
            }
        }
        this.typeTextHandler.removeMessages(0);
        this.typeTextHandler.removeMessages(1);
        this.typeSession++;
    }

    /**
     * Shows the whole text at once and stops the typing effect, but leaves a playing voice clip
     * running. Example: with 60 characters, more than 50, the view also scrolls to the bottom.
     */
    public void skipTypeText(){
        try{
            if(this.skipped) return;
            this.skipped = true;
            this.typeSession++;
            if(this.soundLite != null){
                this.soundLite.stopTypeSe();
            }
            this.typeTextHandler.removeMessages(0);
            this.typeTextHandler.removeMessages(1);
            this.initMessage();
            this.textView.setText(this.allText);
            if(!this.scroll) return;
            int length = this.allText.toCharArray().length;
            if (length > this.scrollIndex) {
                this.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        }catch(RuntimeException e){
            e.printStackTrace();
        }
    }

    // what 0: start typing, what 1: next character
    private Handler typeTextHandler = new Handler(){
        // With a voice address, message 0 hands off to the voice task, which sends message 1 when
        // it finishes; without one, it starts the typing effect and falls through to show the
        // first character. Example: for "abc", 'a' appears at once, 'b' after 70 ms and 'c' after
        // 140 ms, and one more message finds viewIndex equal to 3 and stops the effect.
        @Override
        public void dispatchMessage(Message message){
            try{
                if(message.what == 0){
                    if(soundLite != null){
                        if(voiceUrl != null && !voiceUrl.isEmpty()){
                            startVoice();
                            return;
                        }else{
                            soundLite.startTypeSe(R.raw.se_typing, 1.0f);
                        }
                    }
                }
                char[] chars = allText.toCharArray();
                int length = chars.length;
                if(viewIndex < length){
                    String text = String.valueOf(chars[viewIndex]);
                    viewText += text;
                    textView.setText(viewText);
                    viewIndex++;
                    typeTextHandler.sendEmptyMessageDelayed(1, 70);
                    if(scroll){
                        if (viewIndex > scrollIndex) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                    }
                }else{
                    // skipped is set here only when soundLite exists.
                    if(soundLite != null){
                        soundLite.stopTypeSe();
                        skipped = true;
                    }
                }
            }catch(RuntimeException e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts the voice off the main thread, holding the view weakly so a pending task does not
     * keep it alive, and records the session when the task is created.
     */
    private static class startVoiceAsync extends AsyncTask<Object, Object, Boolean> {
        private WeakReference<TypeTextView> reference;
        private int session;

        private startVoiceAsync(TypeTextView typeTextView){
            this.reference = new WeakReference<>(typeTextView);
            this.session = typeTextView.typeSession;
        }

        @Override
        protected Boolean doInBackground(Object... values){
            TypeTextView typeTextView;
            if(this.reference != null){
                typeTextView = this.reference.get();
            }else{
                typeTextView = null;
            }
            if(typeTextView == null) return false;

            SoundLite soundLite = typeTextView.soundLite;
            if(soundLite == null) return false;
            return soundLite.startVoice(typeTextView.voiceUrl);
        }

        @Override
        protected void onPostExecute(Boolean result){

            TypeTextView typeTextView;
            if(this.reference != null){
                typeTextView = this.reference.get();
            }else{
                typeTextView = null;
            }
            if(typeTextView == null || typeTextView.soundLite == null) return;
            // A stop, skip or new start since creation changed typeSession, so this result is
            // dropped and typing is not resumed.
            if(this.session != typeTextView.typeSession) return;

            // If the clip could not start, typing falls back to the looping effect.
            if(!result){
                typeTextView.soundLite.startTypeSe(R.raw.se_typing, 1.0f);
            }

            typeTextView.typeTextHandler.sendEmptyMessage(1);
        }
    }

    private void startVoice(){
        try{
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // waiting for them in sequence.
            new startVoiceAsync(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }catch(RejectedExecutionException e){
            e.printStackTrace();
        }
    }
}
