package com.lorrolix.master;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorrolix.master.activities.LoginActivty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: runs the launcher (LoginActivty) in Robolectric as a phone would, with the app's "ip"
 * setting pointed at the server stand-in on this machine, and saves the screen to
 * target/start/login.png. Not part of the test run: `mvn test -Dtest=StartApp`.
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("ph_pwd", 0).edit()
                    .putString("ip", "127.0.0.1:" + server.port()).commit();
            MyRetrofit.reset();
            Activity activity = Robolectric.buildActivity(LoginActivty.class).setup().get();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File out = new File("target/start/login.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Login screen saved to " + out.getAbsolutePath());
        } finally {
            server.shutdown();
        }
    }
}
