package com.daldeno.ecmlink.device.data;

import com.daldeno.ecmlink.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * DatalogFile stores all the data for a datalog.  If the datalog is "live", newly received
 * data can be appended to the saved file as it arrives.
 */
public class DatalogFile {
	/**
	 * Files from version 2 onward carry the timestamp and notes after the marker.
	 */
	private static final int FILE_VERSION = 2;
	private static final long FILE_MARKER = 8989711178806555646L;
	
	private final Dataset dataset;
	private final DataPreferences converterPrefs;
	private final long datasetTimestamp;
	private File saveFile;
	private String notes = "";
	
	public DatalogFile(Dataset dataset, DataPreferences converterPrefs, long timestamp, File saveFile) {
		this.dataset = dataset;
		this.converterPrefs = converterPrefs;
		this.saveFile = saveFile;
		this.datasetTimestamp = timestamp;
	}
	
	/** Returns the dataset for this datalog.  This Dataset may be "live", stored in memory, or loaded from disk */
	public Dataset getDataset() {
		return dataset;
	}
	
	/** Returns the converter preferences for this datalog. */
	public DataPreferences getConverterPrefs() {
		return converterPrefs;
	}
	
	/** Returns the notes for the datalog file */
	public String getNotes() {
		return notes;
	}
	
	/** Sets the notes for the datalog file */
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	/** Returns the File object corresponding to the disk object where this datalog is saved */
	public File getSaveFile() {
		return saveFile;
	}
	
	/** Writes the current data out to the save file and closes the stream afterwards. */
	public void save() throws IOException {
		writeToFile(saveFile);
	}
	
	/** Loads a datalog file from disk and constructs a new DatalogFile object representing the contents */
	public static DatalogFile load(File f) throws IOException {
		DataInputStream is = null;

		try {
			InputStream stream = null;
			
			// Contrary to what you might expect, the GZIPInputStream's constructor
			// does IO to read in the header.  This is how we know if we have a compressed stream or not.
			try {
				// Compressed files are tried first. If the gzip header cannot be read, the file is
				// reopened as uncompressed data with the same layout.
				stream = new GZIPInputStream(new FileInputStream(f));
			} catch (IOException ex) {
				stream = new FileInputStream(f);	// Plain uncompressed format of same structure
			}

			is = new DataInputStream(new BufferedInputStream(stream));			
			int fileVersion = FileUtils.readFileVersion(is, "DatalogFile", FILE_MARKER, FILE_VERSION);
			long fileTimestamp = f.lastModified();
			String notes = "";
			
			// Older files carry no timestamp or notes; fall back to the file's modification time.
			if (fileVersion >= 2) {
				fileTimestamp = is.readLong();
				notes = is.readUTF();
			}
			
			// The read order must match writeToFile: marker and version, then timestamp and notes
			// (version 2 and later), then converter preferences, then the dataset.
			MemoryBackedPreferences prefs = MemoryBackedPreferences.read(is);
			Dataset d = Dataset.read(is);

			DatalogFile result = new DatalogFile(d, new DataPreferences(null, prefs), fileTimestamp, f);
			result.setNotes(notes);
			return result;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/** Writes the entire contents of the DatalogFile to disk.  If no file is given, the save file
	 * is used and the stream stays open so that newly received data is appended to it.
	 */
	public void writeToFile(File f) throws IOException {
		// A null argument keeps the stream open. Closing it is left to Dataset.closeFileStream,
		// and until then every live packet is appended to the gzip stream.
		File target = (f == null ? saveFile : f);

		DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(target))));
		FileUtils.writeMarkerAndVersion(os, FILE_MARKER, FILE_VERSION);
		
		os.writeLong(this.datasetTimestamp);
		os.writeUTF(this.notes);
		
		MemoryBackedPreferences.write(os, converterPrefs);
		if (f == null) {
			// The dataset keeps the stream open and appends live data to it.
			getDataset().write(os, this);
		} else {
			getDataset().write(os, null);
			os.close();
		}
	}

	/** Saves the entire data to disk under the new filename.  The original file is NOT deleted, and instead
	 * the datalog is saved to a new file, which becomes the save file.
	 */
	public void saveAs(File destFile) throws IOException {
		writeToFile(destFile);
		// saveFile changes only after the write succeeds, so a failed saveAs keeps the old target.
		saveFile = destFile;
	}
}
