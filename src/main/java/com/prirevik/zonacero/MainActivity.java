/*
 * Makes one GameView the whole screen and starts or stops its frame loop as the activity resumes
 * or pauses. If the launch intent carries resultPreview, it opens the view on a result screen.
 */
package com.prirevik.zonacero;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    private GameView gameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameView = new GameView(this);
        setContentView(gameView);
        if (getIntent().hasExtra("resultPreview")) {
            gameView.showResultPreview(getIntent().getBooleanExtra("resultPreview", true));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.resumeGameLoop();
    }

    @Override
    protected void onPause() {
        gameView.pauseGameLoop();
        super.onPause();
    }
}
