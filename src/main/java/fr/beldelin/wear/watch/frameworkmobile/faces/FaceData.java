/*
 * Holds one face's image and link strings, filled from a DOM element's attributes; the link comes
 * from the element's namespace attribute, and each setter logs the value it stores.
 */
package fr.beldelin.wear.watch.frameworkmobile.faces;

import fr.beldelin.wear.watch.framework.utils.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FaceData {
	public static final String PREF_NOLASTFACE = "NOLASTFACE";
	public static final String PREF_FACES = "FACES";
    private static final String TAG = "FaceData";
	private String image, link;

	public void setLink(String link) {
		this.link = link;
        Logger.d(TAG, "setLink: link = " + link);
	}
	
	public void setImage(String image) {
		this.image = image;
        Logger.d(TAG, "setImage: image = " + image);
	}

    /**
     * Returns null only when the index is past the list; a missing image or namespace attribute
     * makes getNamedItem return null and throws NullPointerException, which FacesParser catches.
     */
    public static FaceData parseFace(NodeList nList, int i) {
        Logger.d(TAG, "parseFace: index = " + i);
        FaceData fd = new FaceData();
        Node node = nList.item(i);
        if (node == null)
            return null;
        fd.setImage(node.getAttributes().getNamedItem("image").getNodeValue());
        fd.setLink(node.getAttributes().getNamedItem("namespace").getNodeValue());
        return fd;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }
}
