/*
 * Checks that FileConstants, after setFileData, finds a model by its code and returns
 * DEFAULT_MODEL for an unknown code.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Map;

import org.junit.Test;

import app.data.DecodedFileData;

public class FileConstantsTest {

    @Test
    public void unknownModelGetsTheDefaultEntry() {
        // models and appId are static, so they are saved and put back in finally, and other tests
        // see the old values even when an assert fails.
        Map<String, DecodedFileData.Model> oldModels = FileConstants.models;
        String oldAppId = FileConstants.appId;
        try {
            DecodedFileData data = new DecodedFileData();
            data.setAppId("app");
            data.getModels().add(new DecodedFileData.Model("0A01", "Kitchen", 2));
            FileConstants.setFileData(data);
            assertEquals("Kitchen", FileConstants.getModelInfo("0A01").getName());
            // assertSame shows that the very same DEFAULT_MODEL object is returned, not a copy.
            assertSame(FileConstants.DEFAULT_MODEL, FileConstants.getModelInfo("FFFF"));
        } finally {
            FileConstants.models = oldModels;
            FileConstants.appId = oldAppId;
        }
    }
}
