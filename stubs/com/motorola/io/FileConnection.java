/*
 * Stand-in for the phone maker's file API (com.motorola.io.FileConnection), backed by a
 * folder on this machine (see org.microemu.cldc.file.Connection: the phone's "file:///"
 * is the folder named by the system property "phone.root", default ${user.home}/phone).
 * It declares only the members FileStore calls; it is not the maker's own source.
 *
 * URLs look like "file:///a/mobile/picture.jpg"; folder URLs end with '/'.
 */
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {

    /** True if the file or folder exists and may be read. */
    boolean canRead() throws IOException;

    /** True if the file or folder exists and may be written. */
    boolean canWrite() throws IOException;

    /** Creates the (empty) file named by this connection. IOException if it already exists,
     *  the URL names a folder, or the parent folder is missing. Needs WRITE mode. */
    void create() throws IOException;

    /** Deletes the file, or the folder if it is empty. False if nothing was deleted.
     *  Needs WRITE mode. */
    boolean delete() throws IOException;

    /** Sum of the sizes of the files in this folder (and its sub-folders if includeSubDirs);
     *  -1 if the folder does not exist, IOException if the URL names a file. */
    long directorySize(boolean includeSubDirs) throws IOException;

    /** No checked exception: FileStore.exists calls it outside any try. On a closed
     *  connection it throws IllegalStateException. */
    boolean exists();

    /** Size in bytes; -1 if the file does not exist, IOException for a folder. */
    long fileSize() throws IOException;

    boolean isHidden() throws IOException;

    /** Milliseconds since 1970, 0 if unknown. */
    long lastModified() throws IOException;

    /** Entries of this folder as paths from the phone root without a leading '/'
     *  (the form that goes after "file:///"), folders ending with '/',
     *  e.g. "a/mobile/audio/" and "a/mobile/picture.jpg". */
    String[] list() throws IOException;

    /** Creates the folder named by this connection. IOException if it exists or cannot be
     *  made. Needs WRITE mode. */
    void mkdir() throws IOException;

    /** Renames/moves to newUrl, a full "file:///..." URL (a bare name is taken as a new name
     *  in the same folder). False if it failed. Afterwards the connection names the new
     *  path. Needs WRITE mode. */
    boolean rename(String newUrl) throws IOException;

    /** Needs READ mode; the file must exist. */
    InputStream openInputStream() throws IOException;

    /** Needs WRITE mode; the file must exist (create() it first). Writes at the end of the
     *  file, after its old contents. */
    OutputStream openOutputStream() throws IOException;

    /** Free bytes on the disk that holds this file or folder. */
    long availableSize() throws IOException;

    /** Closes the connection; streams already opened stay usable. */
    void close() throws IOException;
}
