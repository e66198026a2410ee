/*
 * Full-screen swipe viewer for images saved under Myapp.SAVE_PATH. The launching Intent supplies a
 * '|'-separated list of file names in the "path" extra and a start index in "p"; the names go into
 * a static array that both the activity and its pager adapter read. The adapter creates one
 * ZoomImageView per page, decodes the file on its own background HandlerThread, posts the bitmap
 * back to the view, and recycles that bitmap when the page is dropped. A text view shows the
 * current page as "n/total", and onDestroy stops the background thread.
 */
package renbevan.huayuan.com.bipai;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

public class A_Zoom extends AppCompatActivity {
    private static Myapp app;
    /**
     * Static, so it keeps the list from the previous launch when an Intent carries no "path"
     * extra; getCount and instantiateItem both index into it.
     */
    private static String[] drawables = new String[] { };
    private TextView pos;
    private Context context;

    @TargetApi(11)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= 11) {
            this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }

        app = (Myapp) getApplication();
        context = this;
        setContentView(R.layout.view_pager);
        int position = 0;

        Intent intent = getIntent();
        if (!intent.equals(null)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("path")) {
                    // The bar is escaped because split takes a regular expression; "a.jpg|b.jpg"
                    // gives two pages, a.jpg and b.jpg.
                    drawables = bundle.getString("path").split("\\|");
                }

                if (bundle.containsKey("p")) {
                    // Zero-based; with the example above, p = 1 opens on b.jpg and the counter
                    // reads "2/2".
                    position = bundle.getInt("p");
                }
            }
        }

        ViewPager mViewPager = (ViewPager) findViewById(R.id.zoomViewPager);
        mViewPager.setAdapter(new SamplePagerAdapter());
        // The cast applies to density alone, so a density of 2.75 becomes 2 and the margin is 20
        // pixels.
        mViewPager.setPageMargin((int) getResources().getDisplayMetrics().density * 10);
        // Set before the listener is attached, so this jump does not call onPageSelected; the
        // counter for the start page is written by hand below.
        mViewPager.setCurrentItem(position);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Converts the zero-based index to a one-based label, e.g. index 0 of three images
                // shows "1/3".
                pos.setText((i + 1) + "/" + drawables.length);

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // pos is first assigned here, after the listener is registered; onPageSelected relies on
        // it being set before the user swipes.
        pos = (TextView) findViewById(R.id.pos);
        pos.setText((position + 1) + "/" + drawables.length);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Myapp.isNull(app.accessToken)) {
            jump_login();
            return ;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the adapter's background thread with the screen.
        ((SamplePagerAdapter) ((ViewPager) findViewById(R.id.zoomViewPager)).getAdapter()).backgroundHandler.getLooper().quitSafely();
    }

    private void jump_login() {
        startActivity(new Intent(context, A_Login.class));
    }

    private static class SamplePagerAdapter extends PagerAdapter {
        /**
         * Handler on a dedicated thread that runs the decodes one at a time, keeping file reads
         * and decoding off the main thread.
         */
        private Handler backgroundHandler;

        public SamplePagerAdapter() {
            HandlerThread handlerThread = new HandlerThread(
                    "backgroundThread");
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
        }

        @Override
        public int getCount() {
            return drawables.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            final ZoomImageView zoomImageView = new ZoomImageView(container.getContext());
            // Entries are taken as names relative to SAVE_PATH, joined with a single slash.
            final String path = Myapp.SAVE_PATH + "/" + drawables[position];
            this.backgroundHandler.post(new Runnable() {
                public void run() {
                    File imgFile = new File(path);
                    // A missing file leaves the page blank; a read or decode error is swallowed
                    // the same way.
                    if (imgFile.exists()) {
                        try {
                            FileInputStream input = new FileInputStream(imgFile);
                            final Bitmap bm = BitmapFactory.decodeStream(input);
                            input.close();

                            // The bitmap is handed over through post so setImageBitmap runs on the
                            // view's main thread.
                            zoomImageView.post(new Runnable() {
                                public void run() {
                                    zoomImageView.setImageBitmap(bm);
                                }
                            });
                        } catch (Exception ex) {

                        }
                    }
                }
            });

            // The view is added and returned at once, still empty; the image appears later, when
            // the background decode finishes.
            container.addView(zoomImageView, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            return zoomImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page, then frees its bitmap; a page whose decode never finished has no
            // drawable, so the lookup throws and the catch skips recycling.
            container.removeView((View) object);
            try {
                ImageView imageView = (ImageView) object;
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                // The view drops its reference before recycle, so it is not left holding a
                // recycled bitmap.
                imageView.setImageBitmap(null);
                bitmap.recycle();
            } catch (Exception ex) {

            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }
    }
}
