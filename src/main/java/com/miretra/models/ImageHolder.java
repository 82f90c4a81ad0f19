package com.miretra.models;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.miretra.helpers.BitmapLoader;

/**
 * A picture of the ad being posted or edited: a file picked or taken on the device, or a picture
 * the item already has on the server.
 */
public abstract class ImageHolder {

    /**
     * Shows the picture in the view.
     */
    public abstract void loadImageView(ImageView imageView);

    /**
     * The picture as Base64 JPEG, as the item upload takes it.
     */
    public abstract String toBase64();

    /**
     * A picture file on the device, by its path or URI.
     */
    public static class File extends ImageHolder {

        private final String uri;

        public File(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }

        @Override
        public void loadImageView(ImageView imageView) {
            // Glide reads plain paths as well as file:// and content:// URIs.
            Glide.with(imageView).load(uri).into(imageView);
        }

        @Override
        public String toBase64() {
            return BitmapLoader.INSTANCE.imageToBase64(uri);
        }
    }

    /**
     * A picture already on the server, by its URL.
     */
    public static class Url extends ImageHolder {

        private final String imageSrc;

        public Url(String imageSrc) {
            this.imageSrc = imageSrc;
        }

        @Override
        public void loadImageView(ImageView imageView) {
            Glide.with(imageView).load(imageSrc).into(imageView);
        }

        @Override
        public String toBase64() {
            return BitmapLoader.INSTANCE.imageURLToBase64(imageSrc);
        }
    }
}
