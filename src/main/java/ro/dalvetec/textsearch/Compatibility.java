package ro.dalvetec.textsearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;

/**
 * Keeps a marker file inside the index directory that holds an int version followed by the
 * serialized IndexingOptions. If either differs from the current run, the whole directory is
 * deleted and a new marker is written.
 */
public class Compatibility {

  /**
   * The current compatibility version of the index.
   */
  public static final int COMPATIBILITY_VERSION = 20;
  
  /** Marker file name. */
  private static final String COMPATIBILITY_FILE_NAME = "_COMPATIBILITY_";
  
  /** The index directory. */
  private final File index;
  
  /** Compatibility version of the index. */
  private int version;
  
  public Compatibility(File index) {
    this(index, COMPATIBILITY_VERSION);
  }
  
  /**
   * Lets a caller inside the package compare against a version other than COMPATIBILITY_VERSION.
   */
  Compatibility(File index, int version) {
    this.index = index;
    this.version = version;
  }
  
  /**
   * Get the name of the compatibility file.
   * 
   * @return The name of the compatibility file.
   */
  public String getCompatibilityFileName() {
    return COMPATIBILITY_FILE_NAME;
  }
  
  /**
   * Check if the compatibility marker matches the expected version
   * and the given indexing options. 
   * 
   * Subclasses can override it to modify the compatibility rules but 
   * do not forget to call super.isCompatible() first.
   * 
   * @param indexingOptions The indexing options.
   * 
   * @return <code>TRUE</code> if compatible
   */
  public boolean isCompatible(IndexingOptions indexingOptions) 
      throws IOException {
    
    boolean compatible = true;
    // A directory that does not exist counts as compatible. Only an existing directory can be
    // reported incompatible: its marker is missing, names a class that cannot be loaded, or holds
    // a different version or options.
    if (index.exists()) {
      File cptf = new File(index, COMPATIBILITY_FILE_NAME);
      ObjectInputStream ois = null;
      FileInputStream in = null;
      try {
        in = new FileInputStream(cptf);
        ois = new ObjectInputStream(in);
        // Reads in the same order writeCompatibilityMarker writes: the int first, then the options
        // object. The options are read only when the version matches.
        compatible = 
            version == ois.readInt() && 
            indexingOptions.equals(ois.readObject());
      } catch (FileNotFoundException | ClassNotFoundException ex) {
        compatible = false;
      } finally {
        // Closing the ObjectInputStream also closes the file stream. The file stream is closed on
        // its own only when building the object stream failed.
        if (ois != null) {
          ois.close();
        } else if (in != null) {
          in.close();
        }
      }
    }
    
    return compatible;
  }
  
  /**
   * Write compatibility marker.
   * 
   * @param indexingOptions The indexing options object.
   * 
   * @throws IOException 
   */
  void writeCompatibilityMarker(IndexingOptions indexingOptions) 
      throws IOException {
    
    // Recreates the directory that handleUpgrade has just deleted.
    if (!index.exists() && !index.mkdirs()) {
      throw new IOException(
          "Cannot create the index compatibility file in: " + index);
    }
    
    File cptf = new File(index, COMPATIBILITY_FILE_NAME);
    if (index.exists()) {
      ObjectOutputStream dos = null;
      FileOutputStream out = null;
      try {
        out = new FileOutputStream(cptf);
        dos = new ObjectOutputStream(out);
        // The version must be written before the options, because isCompatible reads them in that
        // order.
        dos.writeInt(version);
        dos.writeObject(indexingOptions);
      } finally {
        if (dos != null) {
          dos.close();
        } else if (out != null) {
          out.close();
        }
      }
    }
  }
  
  /**
   * Handle an incompatible index directory. Remove it and its content.
   * 
   * An index handler can override it to provide an incremental update.
   * 
   * @throws IOException 
   */
  void handleUpgrade() throws IOException{
    if (logger.isDebugEnabled()) {
      logger.debug("Removing incompatible index: " + 
          TextSearchURIUtil.maskPasswords(String.valueOf(index)));
    }
    
    TextSearchIOUtil.deleteDir(index);
  }
  
  /** The logger. */
  private static final Logger logger = 
      LoggerFactory.getLogger(Compatibility.class.getName());
  
  /**
   * Handle compatibility check and upgrade the index if needed.
   * @param indexingOptions 
   */
  public void handleCompatibility(IndexingOptions indexingOptions) 
      throws IOException {
    // Any IOException during the check counts as incompatible, so the directory is wiped and not
    // reused.
    if (index.exists()) {
      boolean compatible = false;
      try {
        compatible = isCompatible(indexingOptions);
      } catch (IOException ex) {
        logger.warn(
            "Could not check the compatibility with the index directory: " + 
            index, ex);
        logger.warn("Continuing assuming the index is not compatible.");
      }
      
      // Deleting must come before writing the marker, because handleUpgrade removes the whole
      // directory, including any old marker.
      if (!compatible) {
        //Clean up
        handleUpgrade();
        //Create compatibility marker
        writeCompatibilityMarker(indexingOptions);
      }
    } else {
      //Create index directory
      if (!index.mkdirs()) {
        throw
            new IOException("Could not create index directory: " + index);
      }
      
      writeCompatibilityMarker(indexingOptions);
    }
  }
}
