/*
 * Starts the whole app under Robolectric against the test backend and draws its first screen
 * off-screen at a fixed 360 by 640 pixel size. It waits for the home content to hold the football
 * tab's text before measuring, so the printed text dump and the PNG show the loaded content and
 * not the screen before the first response arrives.
 */
package com.kq.kanqiu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.kq.kanqiu.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=StartApp): the backend stand-in (AppTestBase) and
 * MainActivity under Robolectric; prints the first screen's texts and saves target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        waitFor(() -> texts(main.findViewById(R.id.flContent)).contains("足球"));
        // Exact specs pin the decor view to the bitmap's 360 by 640, so the layout that is drawn
        // matches the bitmap it is drawn into.
        screen.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 360, 640);
        System.out.println("First screen: " + texts(screen));
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
