package com.fenbetor.enwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void validAddressIsKeptAndInvalidOneRefused() {
        Screen screen = new Screen();
        assertTrue(screen.shown().contains(screen.text(R.string.setup_service)));
        screen.type(R.string.service_address, "http://example.com/draft");
        screen.click(R.string.save_settings);
        assertEquals(screen.text(R.string.invalid_endpoint), screen.field(R.string.service_address).getError());
        assertEquals("", screen.activity.endpoint());

        screen.type(R.string.service_address, "http://127.0.0.1:8787/draft");
        screen.click(R.string.save_settings);
        assertTrue(screen.shown().contains(screen.text(R.string.settings_saved)));
        assertEquals("http://127.0.0.1:8787/draft", screen.field(R.string.service_address).getText().toString());
        assertEquals("http://127.0.0.1:8787/draft", new Screen().activity.endpoint());
    }

    @Test
    public void languageFollowsChoiceAndJapaneseRoute() {
        Screen screen = new Screen();
        assertEquals("en", screen.activity.language());
        screen.type(R.string.service_address, "https://example.com/jp/enwriter/draft");
        screen.click(R.string.save_settings);
        assertEquals("ja", screen.activity.language());
        assertTrue(screen.shown().contains("設定を保存しました。"));

        Spinner languages = (Spinner) screen.views(screen.root()).stream()
                .filter(view -> view instanceof Spinner).findFirst().get();
        languages.setSelection(3);
        screen.click(R.string.save_settings);
        assertEquals("zh-CN", screen.activity.language());
        assertTrue(screen.shown().contains("保存设置"));
    }
}
