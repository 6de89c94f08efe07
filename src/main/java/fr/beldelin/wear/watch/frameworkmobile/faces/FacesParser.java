/*
 * Turns a faces DOM into a FacesTable of the mine faces, the single last face and an announcement
 * title and detail, and keeps the raw XML in shared preferences as a fallback. A network result
 * that fails to parse, or that has a mine element lacking an attribute, is replaced by the cached
 * XML. The calledFromCache flag stops that fallback from recursing, so a bad cache gives null.
 */
package fr.beldelin.wear.watch.frameworkmobile.faces;

import android.content.SharedPreferences;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FacesParser {
    private static final String TAG = "FacesParser";

    /**
     * An empty preference value, the default when nothing was saved, fails to parse and returns
     * null.
     */
    public static FacesTable loadFacesFromCache() {
        String facesString = getPrefs().getString(FaceData.PREF_FACES, "");
        Logger.d(TAG, "loadFacesFromCache: Load from prefs!");
        Logger.d(TAG, "loadFacesFromCache: --> FACES = " + facesString);
        Document doc = null;
        DocumentBuilderFactory builderFactory =
                DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            if (facesString != null) {
                doc = builder.parse(new ByteArrayInputStream(facesString.getBytes()));
            }
        } catch (ParserConfigurationException e) {
            Logger.e(TAG, "loadFacesFromCache: ParserConfigurationException", e);
            return null;
        } catch (SAXException e) {
            Logger.e(TAG, "loadFacesFromCache: SAXException", e);
            return null;
        } catch (IOException e) {
            Logger.e(TAG, "loadFacesFromCache: IOException", e);
            return null;
        }
        // Passing an empty string and true means the cached text is not saved again, and a failure
        // here returns null instead of retrying the cache.
        return parseFaces(doc, "", true);
    }

    public static FacesTable parseFaces(Document doc, String facesString, boolean calledFromCache) {
        if (doc == null) {
            return calledFromCache ? null : loadFacesFromCache();
        }
        FacesTable facesTable = new FacesTable();
        NodeList nList;
        nList = doc.getElementsByTagName("mine");
        if (nList != null) {
            int nbFaces = nList.getLength();
            Logger.d(TAG, "parseFaces: nbFaces mine = " + nbFaces);
            // One slot per mine element, in document order; an element without image or namespace
            // throws inside parseFace and drops the whole table in favour of the cache.
            facesTable.mMine = new FaceData[nbFaces];

            try {
                for (int i = 0; i < nbFaces; i++) {
                    facesTable.mMine[i] = FaceData.parseFace(nList, i);
                }
            } catch (NullPointerException e) {
                Logger.e(TAG, "parseFaces: NullPointerException Faces", e);
                return calledFromCache ? null : loadFacesFromCache();
            }
        }

        nList = doc.getElementsByTagName("lastface");
        // Zero or several matches leave the field null; the same rule holds for both announcement
        // strings below.
        if (nList != null && nList.getLength() == 1) {
            facesTable.mLastFace = FaceData.parseFace(nList, 0);
        }

        nList = doc.getElementsByTagName("announceTitle");
        if (nList != null && nList.getLength() == 1) {
            facesTable.announceTitle = nList.item(0).getTextContent();
        }

        nList = doc.getElementsByTagName("announceDetail");
        if (nList != null && nList.getLength() == 1) {
            facesTable.announceDetail = nList.item(0).getTextContent();
        }

        // If we were querying faces from the internet, then save in preferences
        if (facesString.length() > 0) {
            Logger.d(TAG, "parseFaces: Save in prefs!");
            Logger.d(TAG, "parseFaces: --> FACES = " + facesString);
            // Saving happens only after parsing succeeded, so the cache never holds text that
            // failed here; apply writes in the background.
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putString(FaceData.PREF_FACES, facesString);
            editor.apply();
        }

        return facesTable;
    }

    private static SharedPreferences getPrefs() {
        return AbstractMobileApplication.getInstance().getPrefs();
    }
}
