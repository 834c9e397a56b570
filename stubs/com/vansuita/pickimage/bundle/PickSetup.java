// Stand-in for PickImage's PickSetup: the picker dialog's title and button texts.
package com.vansuita.pickimage.bundle;

import java.io.Serializable;

public class PickSetup implements Serializable {
    private String title = "Choose";
    private String cameraButtonText = "Camera";
    private String galleryButtonText = "Gallery";

    public PickSetup setTitle(String title) {
        this.title = title;
        return this;
    }

    public PickSetup setCameraButtonText(String text) {
        this.cameraButtonText = text;
        return this;
    }

    public PickSetup setGalleryButtonText(String text) {
        this.galleryButtonText = text;
        return this;
    }

    /** Nothing to do: the stand-in's dialog has no layout to flip. */
    public PickSetup setFlip(boolean flip) {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public String getCameraButtonText() {
        return cameraButtonText;
    }

    public String getGalleryButtonText() {
        return galleryButtonText;
    }
}
