/*
 * Main window shown after login: it offers the user's first in-tray, a file format and a
 * Scan&Upload button. A click runs this frame's run method on a new thread, which holds the
 * dateFormat lock while scanAndUpload picks the Windows or Mac scan service. The scans then become
 * either one PDF with one A4-fitted page per scan or one image file per scan. Each file goes
 * through uploadAndDeleteFile to UploadService, using the in-tray id kept in the radio button's
 * name. All services share this window's status label, and every server call uses the access token
 * from Login.
 */
package com.prilanix.view;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfWriter;
import com.prilanix.service.intray.IntrayResponse;
import com.prilanix.service.intray.IntrayService;
import com.prilanix.service.scan.MacScanService;
import com.prilanix.service.scan.WindowsScanService;
import com.prilanix.service.upload.UploadService;
import com.prilanix.util.PrilanixConstants;
import com.prilanix.util.PrilanixStatusMessages;
import com.prilanix.util.OSValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main Prilanix application panel.
 */
public class PrilanixScanUpload extends JFrame implements Runnable {

    private Log log = LogFactory.getLog(PrilanixScanUpload.class);

    private JPanel contentPane;

    private JRadioButton intrayRadioButton;

    private JComboBox fileFormatComboBox;

    private JButton logoutButton;

    private JButton scanButton;

    private JLabel statusMessage;

    private String accessToken;

    private DateFormat dateFormat;

    private IntrayService intrayService;

    private UploadService uploadService;

    private WindowsScanService windowsScanService;

    private MacScanService macScanService;

    public PrilanixScanUpload(String accessToken, String loginName) {
        // initPanel runs first because the services below take the status label it creates, and
        // accessToken must be set before loadIntrays sends it.
        initPanel(loginName);

        this.accessToken = accessToken;
        // Besides naming temp files, this object is the lock that run holds for a whole scan and
        // upload.
        dateFormat = new SimpleDateFormat(PrilanixConstants.dateFormat);
        intrayService = new IntrayService();
        uploadService = new UploadService(statusMessage);
        windowsScanService = new WindowsScanService(statusMessage);
        macScanService = new MacScanService(statusMessage);

        loadUploadFileFormats();
        loadIntrays();
    }

    /**
     * Initialize all visual components.
     */
    private void initPanel(String loginName) {
        contentPane = new JPanel(new GridBagLayout());

        // in-tray label
        contentPane.add(new JLabel("In-tray to upload:"), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // in-tray radio button
        intrayRadioButton = new JRadioButton();
        // The single button sits in a ButtonGroup, so once selected it stays selected when clicked
        // again.
        contentPane.add(intrayRadioButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        ButtonGroup group = new ButtonGroup();
        group.add(intrayRadioButton);

        // file format list
        contentPane.add(new JLabel("Select upload file format:"), new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        fileFormatComboBox = new JComboBox();
        contentPane.add(fileFormatComboBox, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // logout button
        logoutButton = new JButton("Logout, " + loginName);
        logoutButton.setBorderPainted(false);
        logoutButton.setHorizontalAlignment(SwingConstants.LEFT);
        logoutButton.setOpaque(false);
        logoutButton.setBackground(Color.WHITE);
        // Spans both columns of row 0, above the form.
        contentPane.add(logoutButton, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_END,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // scan and upload button
        scanButton = new JButton("Scan&Upload");
        // Column 1 spanning rows 1 to 4, so the button stands beside all the in-tray and format
        // controls.
        contentPane.add(scanButton, new GridBagConstraints(1, 1, 1, 4, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // status message
        statusMessage = new JLabel("");
        contentPane.add(statusMessage,
                new GridBagConstraints(0, 5, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER
                        , GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // set window attributes
        getContentPane().add(contentPane, BorderLayout.CENTER);
        setSize(350, 230);
        setContentPane(contentPane);
        setTitle("Prilanix Scan&Upload");
        setLocationRelativeTo(null);
        setResizable(false);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // add listeners
        scanButton.addActionListener(new ActionListener() {
            @Override
            public synchronized void actionPerformed(ActionEvent e) {
                // Each click starts a thread; a click during a run waits on the dateFormat lock in
                // run and then scans again.
                new Thread(PrilanixScanUpload.this).start();
            }
        });
        logoutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Logging out only swaps windows: the access token is dropped with this frame and
                // no server call is made here.
                Login login = new Login();
                login.setVisible(true);
                PrilanixScanUpload.this.dispose();
            }
        });

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                MacScanService.closeManager();
            }
        });
    }

    /**
     * Load supported upload file types.
     */
    private void loadUploadFileFormats() {
        // Each item's text is also the ImageIO format name and the file extension; only pdf takes
        // a separate path.
        fileFormatComboBox.addItem("pdf");
        fileFormatComboBox.addItem("png");
        fileFormatComboBox.addItem("jpg");
        fileFormatComboBox.addItem("jpeg");

        // With pdf selected from the start, getSelectedItem never returns null in the save
        // methods.
        fileFormatComboBox.setSelectedItem("pdf");
    }

    /**
     * Load current user in-trays.
     */
    private void loadIntrays() {
        log.info("Start loading intrays");

        // Only the first in-tray is offered; its name becomes the button text and its id is kept
        // in the component name, which uploadAndDeleteFile reads as the target in-tray.
        List<IntrayResponse> intrays = intrayService.getIntrays(accessToken);
        if (intrays.size() > 0) {
            intrayRadioButton.setText(intrays.get(0).getName());
            intrayRadioButton.setName(intrays.get(0).getId());
        }
        // Selected even when the list is empty, in which case the button has no text.
        intrayRadioButton.setSelected(true);
    }

    @Override
    public void run() {
        // One scan and upload at a time: runs share the date format and the temp file names made
        // with it.
        synchronized (dateFormat) {
            scanAndUpload();
        }
    }

    /**
     * Scan images and upload on server.
     */
    private void scanAndUpload() {
        // The label shows scanStarted first; on a system that is neither Windows nor Mac nothing
        // follows and that text remains.
        statusMessage.setText(PrilanixStatusMessages.scanStarted);
        if (OSValidator.isWindows()) {
            log.info("Start scanning on Windows");
            // Windows scans arrive as in-memory images and Mac scans as files, hence the two save
            // methods.
            List<Image> scanImages = windowsScanService.scan(this);
            saveImagesWindows(scanImages);
        } else if (OSValidator.isMac()) {
            log.info("Start scanning on Mac");
            List<File> scanFiles = macScanService.scan(this);
            saveImagesMac(scanFiles);
        }
    }

    /**
     * Save images from scanner (Windows version).
     *
     * @param scanImages list of scanned images
     */
    private void saveImagesWindows(List<Image> scanImages) {
        // A null or empty scan result uploads nothing and leaves the label untouched here.
        if (scanImages != null && scanImages.size() > 0) {
            try {
                String fileFormat = fileFormatComboBox.getSelectedItem().toString();
                if (fileFormat.equalsIgnoreCase("pdf")) {
                    // The PDF goes into the Windows temp folder, named doc_ plus the current time,
                    // as in ./doc_<time>.pdf.
                    File pdfDocument = new File(PrilanixConstants.winPrilanixTempFolder + PrilanixConstants.tempPdf
                            + dateFormat.format(new Date()) + ".pdf");
                    Document document = new Document();
                    // The writer must be attached before open so the document's pages go to the
                    // file.
                    PdfWriter.getInstance(document, new FileOutputStream(pdfDocument));
                    document.open();
                    for (Image scanImage : scanImages) {
                        com.itextpdf.text.Image image
                                = com.itextpdf.text.Image.getInstance(scanImage, null);
                        // Each scan is scaled to fit an A4 page, keeping its aspect ratio, and
                        // pinned to the bottom-left corner; newPage does nothing on the
                        // still-empty first page, so N scans give N pages.
                        image.scaleToFit(PageSize.A4);
                        image.setAbsolutePosition(0, 0);
                        document.newPage();
                        document.add(image);
                    }
                    // Closing completes the file before UploadService reads its length and bytes.
                    document.close();
                    uploadAndDeleteFile(pdfDocument);
                } else {
                    for (Image scanImage : scanImages) {
                        // Redrawn into an RGB image without alpha, which both the PNG and JPEG
                        // writers of ImageIO accept.
                        BufferedImage bufferedImage = new BufferedImage(scanImage.getWidth(null),
                                scanImage.getHeight(null), BufferedImage.TYPE_INT_RGB);
                        bufferedImage.createGraphics().drawImage(scanImage, 0, 0, null);
                        // No folder is given, so each image file is created in the working
                        // directory.
                        File scannedFile = new File(PrilanixConstants.tempImage
                                + dateFormat.format(new Date()) + "." + fileFormat);
                        ImageIO.write(bufferedImage, fileFormat, scannedFile);
                        // Each image is uploaded as its own document, with its own metadata
                        // request and chunks.
                        uploadAndDeleteFile(scannedFile);
                    }
                }
            } catch (FileNotFoundException e) {
                // All four failures show the same uploadError text; a refused chunk lands here
                // too, after UploadService has set that text itself.
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                e.printStackTrace();
            } catch (IOException e) {
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                e.printStackTrace();
            } catch (BadElementException e) {
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                e.printStackTrace();
            } catch (DocumentException e) {
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                e.printStackTrace();
            }
        }
    }

    /**
     * Save images from scanner (Mac version).
     *
     * @param scanFiles list of scanned sources
     */
    private void saveImagesMac(List<File> scanFiles) {
        if (scanFiles != null && scanFiles.size() > 0) {
            try {
                String fileFormat = fileFormatComboBox.getSelectedItem().toString();
                if (fileFormat.equalsIgnoreCase("pdf")) {
                    // Same PDF layout as on Windows, written to the Mac temp folder.
                    File pdfDocument = new File(PrilanixConstants.macPrilanixTempFolder
                            + PrilanixConstants.tempPdf + dateFormat.format(new Date()) + ".pdf");
                    Document document = new Document();
                    PdfWriter.getInstance(document, new FileOutputStream(pdfDocument));
                    document.open();
                    for (File scanFile : scanFiles) {
                        com.itextpdf.text.Image image
                                = com.itextpdf.text.Image.getInstance(scanFile.getAbsolutePath());
                        image.scaleToFit(PageSize.A4);
                        image.setAbsolutePosition(0, 0);
                        document.newPage();
                        document.add(image);
                    }
                    document.close();
                    uploadAndDeleteFile(pdfDocument);
                } else {
                    for (File scanFile : scanFiles) {
                        File scannedFile = new File(PrilanixConstants.tempImage
                                + dateFormat.format(new Date()) + "." + fileFormat);
                        // The scan file is moved and given the chosen extension, not re-encoded,
                        // so its bytes stay as the scan service wrote them.
                        boolean renamed = scanFile.renameTo(scannedFile);

                        if (!renamed) {
                            System.out.println("Cannot rename the file "
                                    + scanFile + "  to  " + scannedFile);
                            // A failed rename is printed to standard output and skips the
                            // remaining scans without changing the label.
                            return;
                        }
                        uploadAndDeleteFile(scannedFile);
                    }
                }
            } catch (FileNotFoundException e) {
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                e.printStackTrace();
            } catch (IOException e) {
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                e.printStackTrace();
            } catch (BadElementException e) {
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                e.printStackTrace();
            } catch (DocumentException e) {
                statusMessage.setText(PrilanixStatusMessages.uploadError);
                e.printStackTrace();
            }
        }
    }

    /**
     * The local file is deleted after uploadFile returns, but not when an IOException is thrown,
     * as it is when the server refuses a chunk.
     */
    private void uploadAndDeleteFile(File file) throws IOException {
        // Later replaced by the success or error text from UploadService or by the catch blocks of
        // the save methods.
        statusMessage.setText(PrilanixStatusMessages.uploadStarted);
        log.info("Start upload file " + file.getName());
        // The target in-tray is the id that loadIntrays stored in the radio button's name.
        uploadService.uploadFile(accessToken, intrayRadioButton.getName(), file);
        // When the metadata request fails, uploadFile returns normally, so the file is still
        // deleted here and the label keeps the error UploadService set.
        if (file.delete()) {
            log.info("File " + file.getName() + " was successfully deleted");
        }
    }
}
