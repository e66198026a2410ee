/*
 * Shows a password reset web page inside a WebView and keeps the screen on while it is open. The
 * toolbar back button closes the screen at once. The hardware back key first steps back through
 * the page history and only closes the screen when there is no earlier page.
 */
package renbevan.huayuan.com.bipai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;

public class A_Forget extends AppCompatActivity {
    private static Myapp app;
    private Context context;
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        app = (Myapp) this.getApplication();
        context = this;
        setContentView(R.layout.layout_forget);

        final ImageButton back = (ImageButton) this.findViewById(R.id.back);
        back.setOnClickListener(new ImageButton.OnClickListener(){
            public void onClick(View v){
                finish();
            }
        });

        // The page is loaded once, in onCreate, and the WebView keeps its default settings because
        // none are changed here.
        web = (WebView) this.findViewById(R.id.web);
        web.loadUrl("https://203.0.113.10:8085/Pass/Reset");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true after goBack consumes the key, so the page history is used up before
            // the screen can close.
            if(web.canGoBack()){
                web.goBack();
                return true;
            }else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void jump_login(){
        Intent intent = new Intent(context, A_Login.class);
        startActivity(intent);
    }
}
