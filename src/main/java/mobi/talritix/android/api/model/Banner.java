/*
 * A plain holder filled by fetchBanner. MainActivity loads imageUrl into its banner view and opens
 * url on a tap.
 */
package mobi.talritix.android.api.model;

/**
 * A banner: the image to show and the page that a tap opens.
 */
public class Banner {

    private String url;
    private String imageUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
