/*
 * Fetches the faces XML from a fixed URL on a background thread and parses it into a DOM with
 * external entities, external DTDs and XInclude turned off. The DOM goes to FacesParser, which
 * falls back to the cached copy when parsing fails. The resulting table, possibly null, goes to
 * whichever listener is set when loading ends, and is delivered on that background thread.
 */
package fr.beldelin.wear.watch.frameworkmobile.faces;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FacesLoader {
    private static final String TAG = "FacesLoader";
    private static final String FACES_QUERY_PREFIX = "https://www.watchfaces.example/faces/faces2.xml";
    private FacesListener mFacesListener = null;

    public void requestFaces() {
        new Thread(() -> {
            String facesString = getFacesString();
            Document document = convertStringToDocument(facesString);
            FacesTable facesTable = FacesParser.parseFaces(document, facesString, false);
            // Reading the field once means a listener cleared by setFacesListener between the null
            // check and the call cannot cause a NullPointerException.
            FacesListener listener = mFacesListener;
            if (listener != null) {
                listener.onFacesLoaded(facesTable);
            }
        }).start();
    }

    /**
     * Returns null on any parse failure, including the empty string getFacesString gives after a
     * network error, since an XML document needs a root element; a null document sends parseFaces
     * to the cache.
     */
    private static Document convertStringToDocument(String xmlStr) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Encodes with the platform default charset, the same one the InputStreamReader in
            // getFacesString decodes with.
            return builder.parse(new ByteArrayInputStream(xmlStr.getBytes()));
        } catch (ParserConfigurationException e) {
            Logger.e(TAG, "convertStringToDocument: ParserConfigurationException", e);
        } catch (SAXException e) {
            Logger.e(TAG, "convertStringToDocument: SAXException", e);
        } catch (IOException e) {
            Logger.e(TAG, "convertStringToDocument: IOException", e);
        } catch (DOMException e) {
            Logger.e(TAG, "convertStringToDocument: DOMException", e);
        }
        return null;
    }

    /**
     * An unsupported feature is only logged, so parsing goes on with that parser's default for it.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            Logger.e(TAG, "setFeatureIfSupported: unsupported feature " + feature, e);
        }
    }

    /**
     * Returns the body with a newline after each line, or an empty string on any IOException,
     * dropping lines already read; the empty result also keeps parseFaces from overwriting the
     * cache.
     */
    private static String getFacesString() {
        StringBuilder builder = new StringBuilder();
        String line, url = FACES_QUERY_PREFIX;
        BufferedReader bufreader;

        Logger.d(TAG, "getFacesString: Query url : " + url);

        boolean couldQueryServer = true;
        try {
            HttpURLConnection urlConnection = Utils.openPostUrlConnection(url);
            InputStreamReader userReader = new InputStreamReader(urlConnection.getInputStream());
            bufreader = new BufferedReader(userReader);
            while ((line = bufreader.readLine()) != null) {
                Logger.d(TAG, "getFacesString: " + line);
                builder.append(line);
                builder.append("\n");
            }
            bufreader.close();
        } catch (IOException e) {
            couldQueryServer = false;
            Logger.e(TAG, "getFacesString: IOException", e);
        }

        return couldQueryServer ? builder.toString() : "";
    }

    public void setFacesListener(FacesListener FacesListener) {
        this.mFacesListener = FacesListener;
    }
}
