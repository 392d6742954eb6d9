/*
 * Shows a four-step setup guide. A row of dot buttons picks a step, and display updates the
 * caption and the dots; when the illustration is visible, it also decodes and plays that step's
 * image from the localized resources. English configurations show the text caption instead of the
 * image, while other languages show the image and hide the caption, falling back to the caption
 * for good if decoding fails. Replay restarts at step one and posts the shared advance runnable
 * every four seconds until the last step. Tapping a dot cancels it, and detaching cancels it and
 * stops any running animation.
 */
package com.fenbetor.enwriter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

final class SetupGuideView extends LinearLayout {
    private static final int TEAL = 0xff176351;
    private static final int[] STEPS = {
            R.raw.setup_step_01, R.raw.setup_step_02, R.raw.setup_step_03, R.raw.setup_step_04
    };

    private final Resources localizedResources;
    /**
     * Indexed by step and must hold at least STEPS.length entries, since the dot loop and display
     * read labels[i] for every step.
     */
    private final String[] labels;
    private final Button[] dots = new Button[STEPS.length];
    private final ImageView illustration;
    private final TextView instruction;
    /**
     * Kept as one instance so removeCallbacks cancels exactly the advance posted earlier.
     */
    private final Runnable advance = this::advance;
    private int step;

    SetupGuideView(
            Context context,
            Resources resources,
            String animationTitle,
            String animationSubtitle,
            String replayLabel,
            String[] stepLabels
    ) {
        super(context);
        localizedResources = resources;
        labels = stepLabels;
        setOrientation(VERTICAL);
        setBackground(fill(0xfff2f5f5, 14));
        setPadding(dp(10), dp(6), dp(10), dp(8));

        // The language comes from the passed Resources, not the view's context, so the guide
        // follows the localized configuration it was given.
        boolean english = "en".equals(resources.getConfiguration().getLocales().get(0).getLanguage());
        illustration = new ImageView(context);
        illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // -1 is MATCH_PARENT; the image area is fixed at 150dp tall.
        addView(illustration, new LayoutParams(-1, dp(150)));
        illustration.setVisibility(english ? View.GONE : View.VISIBLE);

        instruction = new TextView(context);
        instruction.setGravity(Gravity.CENTER);
        instruction.setTextSize(16);
        instruction.setTextColor(TEAL);
        addView(instruction, new LayoutParams(-1, dp(68)));
        instruction.setVisibility(english ? View.VISIBLE : View.GONE);

        LinearLayout dotRow = new LinearLayout(context);
        dotRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < dots.length; i++) {
            Button dot = new Button(context);
            dot.setText("•");
            dot.setTextSize(16);
            dot.setMinimumWidth(0);
            dot.setMinimumHeight(0);
            dot.setPadding(0, 0, 0, 0);
            dot.setBackgroundColor(0);
            dot.setContentDescription(labels[i]);
            int index = i;
            // A manual pick cancels any pending auto-advance, so the guide stays on the chosen
            // step.
            dot.setOnClickListener(button -> {
                removeCallbacks(advance);
                display(index);
            });
            dots[i] = dot;
            dotRow.addView(dot, new LayoutParams(dp(48), dp(42)));
        }
        addView(dotRow);

        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = new LinearLayout(context);
        copy.setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(animationTitle);
        title.setTextSize(15);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(0xff182b29);
        copy.addView(title);
        TextView subtitle = new TextView(context);
        subtitle.setText(animationSubtitle);
        subtitle.setTextSize(12);
        subtitle.setTextColor(0xff4f615d);
        copy.addView(subtitle);
        // Width 0 with weight 1 lets the text column take all the space left beside the
        // wrap-content replay button.
        footer.addView(copy, new LayoutParams(0, -2, 1));

        Button replay = new Button(context);
        replay.setAllCaps(false);
        replay.setPadding(dp(10), 0, dp(10), 0);
        replay.setText(replayLabel);
        replay.setTextColor(TEAL);
        replay.setBackground(fill(0xffddebe8, 8));
        // Auto-advance starts only here; the initial display(0) below never schedules it.
        replay.setOnClickListener(button -> {
            display(0);
            removeCallbacks(advance);
            postDelayed(advance, 4_000);
        });
        footer.addView(replay, new LayoutParams(-2, -2));
        addView(footer);
        display(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restore the current step's caption and image.
        display(step);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(advance);
        stopIllustration();
        super.onDetachedFromWindow();
    }

    private void advance() {
        // Returning without posting ends the chain, and nothing else resumes it. Hiding the view
        // or reaching the last step therefore stops the timer until replay is tapped.
        if (!isShown() || step == STEPS.length - 1) {
            return;
        }
        display(step + 1);
        postDelayed(advance, 4_000);
    }

    private void display(int index) {
        step = index;
        instruction.setText(labels[index]);
        illustration.setContentDescription(labels[index]);
        for (int i = 0; i < dots.length; i++) {
            dots[i].setSelected(i == index);
            dots[i].setTextColor(i == index ? TEAL : 0xff667d77);
        }
        // Once the illustration is GONE, whether from English or a failed decode, every later call
        // stops here. The fallback is permanent for this view.
        if (illustration.getVisibility() != View.VISIBLE) {
            return;
        }
        stopIllustration();
        Drawable drawable = null;
        // ImageDecoder can return an AnimatedImageDrawable. Older releases, or a decode that
        // throws, fall back to a still bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                drawable = ImageDecoder.decodeDrawable(
                        ImageDecoder.createSource(localizedResources, STEPS[index])
                );
            } catch (IOException ignored) {
            }
        }
        if (drawable == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(localizedResources, STEPS[index]);
            if (bitmap != null) {
                drawable = new BitmapDrawable(localizedResources, bitmap);
            }
        }
        // Neither decoder produced an image, so show the text caption, which was already set
        // above.
        if (drawable == null) {
            instruction.setVisibility(View.VISIBLE);
            illustration.setVisibility(View.GONE);
            return;
        }
        illustration.setImageDrawable(drawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && drawable instanceof AnimatedImageDrawable) {
            AnimatedImageDrawable animation = (AnimatedImageDrawable) drawable;
            // A repeat count of 0 plays the animation once each time a step is displayed.
            animation.setRepeatCount(0);
            animation.start();
        }
    }

    private void stopIllustration() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Drawable drawable = illustration.getDrawable();
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).stop();
            }
        }
    }

    private GradientDrawable fill(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: for example, 150dp at density 2.75 is 412.5, which rounds
        // to 413.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
