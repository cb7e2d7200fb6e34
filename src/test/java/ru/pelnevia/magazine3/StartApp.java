package ru.pelnevia.magazine3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import ru.pelnevia.magazine3.ui.FragmentsActivity;
import ru.telrador.calendar.uvtd.R;

/**
 * The app's start here (mvn -q test -Pstart, not part of the plain test run): the backend
 * stand-in, then FragmentsActivity as Robolectric hosts it, until the first news page shows. Prints
 * the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FragmentsActivity activity = Launch.start().get();
        ListView news = activity.findViewById(R.id.lvNews);
        View progress = activity.findViewById(R.id.pbAwaitingNews);
        // The first page, then the second that its layout asks for.
        Launch.waitFor(() -> news.getAdapter().getCount() > 20 && progress.getVisibility() == View.GONE);
        show("News tab", activity);
    }

    static void show(String caption, FragmentsActivity activity) throws Exception {
        System.out.println("== " + caption);
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: target/start.png)");
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
