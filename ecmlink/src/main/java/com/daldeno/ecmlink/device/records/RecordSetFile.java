/*
 * Pairs a RecordSet with its save file; save and saveAs both write through the subclass's
 * writeToFile.
 */
package com.daldeno.ecmlink.device.records;

import java.io.File;
import java.io.IOException;

public abstract class RecordSetFile {
    
    private final RecordSet recordSet;
    private File saveFile;
    
    public RecordSetFile(RecordSet recordSet, File saveFile) {
        this.recordSet = recordSet;
        this.saveFile = saveFile;
    }
    
    public RecordSet getRecordSet() {
        return recordSet;
    }
    
    public File getSaveFile() {
        return saveFile;
    }
    
    public void save() throws IOException {
        writeToFile(saveFile);
    }
    
    public abstract void writeToFile(File file) throws IOException;
    
    /**
     * The file is adopted only after writeToFile returns, so a failed write keeps the old save
     * file.
     */
    public void saveAs(File saveFile) throws IOException {
        writeToFile(saveFile);
        this.saveFile = saveFile;
    }


}
