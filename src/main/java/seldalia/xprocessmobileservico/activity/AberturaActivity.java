/*
 * Splash screen that shows a brand image and six other images, each with its own animation, and
 * then moves on to LoginActivity. The activity is its own Runnable. onCreate schedules it on a
 * Handler, and run opens the login screen and finishes this one. onDestroy removes the pending
 * callback.
 */
package seldalia.xprocessmobileservico.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import seldalia.xprocessmobileservico.R;

public class AberturaActivity extends AppCompatActivity implements Runnable {

    String versaoAndroid = Build.VERSION.RELEASE;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to that
     * thread's Looper and run() executes on the UI thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abertura);

        // Fires run() after 5000 ms (5 seconds) on the main thread. onDestroy cancels it, so
        // leaving the screen early does not start LoginActivity.
        handler.postDelayed(this, 5000);

        // setAnimation attaches each animation so it starts when the view is first drawn. Each
        // image gets its own animation resource, so their timing is set by the animation files and
        // not here.
        ImageView imgMarca = (ImageView) findViewById(R.id.imagem_abertura);
        Animation animationMarca = AnimationUtils.loadAnimation(this, R.anim.abertura_marca_seldalia);
        imgMarca.setAnimation(animationMarca);

        ImageView img1p = (ImageView) findViewById(R.id.imagem_1p);
        Animation animationImg1p = AnimationUtils.loadAnimation(this, R.anim.abertura_img_1p);
        img1p.setAnimation(animationImg1p);

        ImageView img2p = (ImageView) findViewById(R.id.imagem_2p);
        Animation animationImg2p = AnimationUtils.loadAnimation(this, R.anim.abertura_img_2p);
        img2p.setAnimation(animationImg2p);

        ImageView img3p = (ImageView) findViewById(R.id.imagem_3p);
        Animation animationImg3p = AnimationUtils.loadAnimation(this, R.anim.abertura_img_3p);
        img3p.setAnimation(animationImg3p);

        ImageView img4p = (ImageView) findViewById(R.id.imagem_4p);
        Animation animationImg4p = AnimationUtils.loadAnimation(this, R.anim.abertura_img_4p);
        img4p.setAnimation(animationImg4p);

        ImageView img5p = (ImageView) findViewById(R.id.imagem_5p);
        Animation animationImg5p = AnimationUtils.loadAnimation(this, R.anim.abertura_img_5p);
        img5p.setAnimation(animationImg5p);

        ImageView img6p = (ImageView) findViewById(R.id.imagem_6p);
        Animation animationImg6p = AnimationUtils.loadAnimation(this, R.anim.abertura_img_6p);
        img6p.setAnimation(animationImg6p);
    }

    @Override
    public void run() {
        // Finishing right after the start removes the splash from the back stack. Pressing back on
        // the login screen therefore never returns here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(this);
        super.onDestroy();
    }
}
