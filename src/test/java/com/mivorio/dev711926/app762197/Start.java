/*
 * Renders one launcher screen without a device. It looks among this package's launcher entries for
 * the activity whose class name ends with the -Dscreen value, then builds that activity through
 * Robolectric with the same launcher intent. It waits through the Host harness until settled sees
 * rows in the recycler. It then lays the window's decor view out at a fixed 480x800, draws it into
 * a bitmap written as a PNG, and walks the view tree with printTexts.
 */
package com.mivorio.dev711926.app762197;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: launches the screen named by -Dscreen as the launcher does, with the host harness
 * playing Android's part, draws its window to target/SCREEN.png and prints the texts it shows.
 * Not part of the test run (surefire excludes it unless it is named with -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // With no -Dscreen property, the Audio279496 screen is drawn.
        String screen = System.getProperty("screen", "Audio279496");
        Host host = new Host();
        // setPackage keeps the query to this app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        Intent intent = null;
        for (ResolveInfo entry : entries) {
            // Matching on "." plus the name means the whole simple class name must match, so
            // "Audio279496" does not match a class named XAudio279496. The loop never breaks, so
            // if several entries match, the last one wins.
            if (entry.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(host.app, entry.activityInfo.name);
            }
        }
        // A name with no matching launcher entry stops the run here, before any activity is built.
        if (intent == null) {
            throw new IllegalArgumentException("No launcher entry " + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through its create, start and resume steps, so its layout
        // exists before settled looks for the recycler.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        host.await(() -> settled(activity));
        host.advance(500);

        View root = activity.getWindow().getDecorView();
        // EXACTLY forces the decor view to 480x800 whatever its content asks for. Layout uses the
        // same box so the drawing fills the bitmap exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // draw uses the layout just computed; without the measure and layout above, the view may
        // have no size and draw nothing.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File png = new File("target/" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + screen + " drawn to " + png.getAbsolutePath());
        System.out.println("title: " + activity.getTitle());
        printTexts(root);
    }

    /** The list is shown once the recycler has its rows. */
    private static boolean settled(Activity activity) {
        // The view is looked up fresh on each call, so the check works while the screen is still
        // loading.
        android.support.v7.widget.RecyclerView list =
                (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler);
        // This is false while the recycler is absent, has no adapter, or has an empty adapter;
        // only a list with at least one row counts as settled.
        return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
    }

    private static void printTexts(View view) {
        // A hidden or gone view ends the walk for its whole subtree, so texts inside it are never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a Button, is printed too. Views whose text is empty are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in child order, so texts print in layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
