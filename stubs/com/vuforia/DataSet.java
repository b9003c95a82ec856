package com.vuforia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Vuforia engine's data set (not served by any registry): reads the image-target
 * names from the data set's xml file.
 */
public class DataSet {

    volatile List<String> names;

    /**
     * storageType is ignored here; Vuforia resolves the path by it.
     */
    public boolean load(String path, int storageType) {
        try {
            NodeList targets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(path)).getElementsByTagName("ImageTarget");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < targets.getLength(); i++) {
                list.add(((Element) targets.item(i)).getAttribute("name"));
            }
            names = list;
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
