/*
 * Builds a full-screen dialog around one network image. The constructor resolves the image address
 * against the page's, and initViews loads the image and makes a tap on it close the dialog.
 */
package com.mivaria.operate.component;

import android.app.Activity;
import android.view.ViewGroup;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Shows one image of a page over the whole screen; a tap closes it. The image's address may be
 * relative to the page's.
 */
public class FullscreenImgDialog extends AbsDialog {

    public final String imageUrl;

    public FullscreenImgDialog(Activity activity, String pageUrl, String imageUrl) {
        super(activity, new Builder()
                .layout(Res.layout("thee_ope_fullscreen_img_dialog"))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .height(ViewGroup.LayoutParams.MATCH_PARENT)
                .theme(Res.style("Thee.Operate.UserCenterDialog.Theme")));
        // Resolved once here, so imageUrl already holds the full address when initViews reads it.
        this.imageUrl = resolve(pageUrl, imageUrl);
    }

    @Override
    public void initViews() {
        NetworkImageView image = findViewById(Res.id("thee_ope_id_fullscreen_img"));
        image.setOnClickListener(v -> dismiss());
        NetworkImageLoader.newInstance(1).url(imageUrl).into(image);
    }

    private static String resolve(String pageUrl, String imageUrl) {
        try {
            // A relative path such as img/p.png on a page in directory /a/ becomes /a/img/p.png
            // with the page's scheme and host. An absolute image address stays as it is.
            return new URL(new URL(pageUrl), imageUrl).toString();
        } catch (MalformedURLException e) {
            // If the page address cannot be parsed, or the combined address is invalid, the image
            // address is used unchanged.
            return imageUrl;
        }
    }
}
