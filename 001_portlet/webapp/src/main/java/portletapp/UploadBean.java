/*
 * The form binds the uploaded multipart Part to file. send copies the name, size and first line
 * out of it into plain fields before returning the outcome uploaded, and the next page shows those
 * fields.
 */
package portletapp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.RequestScoped;
import javax.servlet.http.Part;

/** A file sent with a comment; what is kept of the file is its name, size and first line. */
@ManagedBean(name = "upload")
@RequestScoped
public class UploadBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Marked transient because a Part is not Serializable; only the fields derived from it are
     * kept if the bean is serialized.
     */
    private transient Part file;
    private String comment;
    private String fileName;
    private long size;
    private String firstLine;

    public Part getFile() {
        return file;
    }

    public void setFile(Part file) {
        this.file = file;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSize() {
        return size;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public String send() throws IOException {
        // This is the file name as the client submitted it.
        fileName = file.getSubmittedFileName();
        size = file.getSize();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
            // Only one line is read, decoded as UTF-8, and it is null for an empty file;
            // try-with-resources then closes the reader and, with it, the part's stream.
            firstLine = in.readLine();
        }
        return "uploaded";
    }
}
