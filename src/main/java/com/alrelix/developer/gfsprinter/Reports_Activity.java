/*
 * Shows saved bills for a chosen date range with their count, weight and amount totals, and lets
 * the user print them, export them to a PDF, or delete them after a password check. onCreate
 * creates the DbHelper and then calls initViews, which wires the views, fills both date fields
 * with today and clicks the search button, so the list loads at once. The search branch of onClick
 * reloads records from the database, hands the list to the ReportAdapter and calls updateTotals.
 * printReport and generatePdf both walk the same records list and copy the totals from the text
 * views rather than recomputing them. Deletion goes through showPasswordDialog, which changes the
 * database and the records list together and then refreshes the adapter and totals.
 */
package com.alrelix.developer.gfsprinter;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.core.SdkInitializer;
import com.alrelix.developer.gfsprinter.util.AppConstants;
import com.alrelix.developer.gfsprinter.util.AppUtils;
import com.alrelix.developer.gfsprinter.adapter.ReportAdapter;
import com.alrelix.developer.gfsprinter.listener.ItemClickListener;
import com.alrelix.developer.gfsprinter.model.Bill;
import com.alrelix.developer.gfsprinter.printer.PrinterCommands;
import com.alrelix.developer.gfsprinter.util.DbHelper;
import com.alrelix.developer.gfsprinter.util.Logger;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.GrayColor;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements both click interfaces itself: onClick handles the toolbar, date fields and buttons,
 * and onItemClick handles taps on report rows.
 */
public class Reports_Activity extends Activity implements View.OnClickListener, ItemClickListener {

    private TextView rightTitleView;
    private ImageButton backButton;

    private TextView fromDateView, toDateView, totalRecordView, totalWeightView, totalAmountView;
    private Button searchButton, printButton, pdfButton;

    private RecyclerView recyclerView;
    private ReportAdapter reportAdapter;

    /**
     * dd-MM-yyyy formatter shared by initViews and both date picker callbacks; the search branch
     * expects the date fields to hold text in this pattern.
     */
    private SimpleDateFormat dateFormat;
    private DatePickerDialog fromDatePicker;
    private DatePickerDialog toDatePicker;
    /**
     * Hold the picked dates, though the search reads the text views instead; both stay in step
     * because each picker callback sets the field and the view together.
     */
    private String fromDate, toDate;

    private DbHelper reportDatabase;
    /**
     * Bills that are shown, printed and exported. The search replaces this list object and
     * deletion mutates it, so each change is followed by reportAdapter.setReports.
     */
    private ArrayList<Bill> records = new ArrayList<>();

    /**
     * Results of updateTotals; the views show formatted copies, and printing and the PDF read
     * those views.
     */
    private int totalRecords =0;
    private double totalWeight=0, totalAmount = 0;

    /**
     * Must run after setContentView and after reportDatabase exists, because its last step fires a
     * search that reads the date views, queries the database and refreshes the adapter.
     */
    private void initViews() {
        try {
            rightTitleView = this.findViewById(R.id.title_right_text);
            rightTitleView.setOnClickListener(this);

            backButton = this.findViewById(R.id.imgbtn_back);
            backButton.setOnClickListener(this);

            fromDateView = this.findViewById(R.id.edt_from);
            // TYPE_NULL keeps the soft keyboard from opening, so the field changes only through
            // its date picker, which onClick opens.
            fromDateView.setInputType(InputType.TYPE_NULL);

            toDateView = this.findViewById(R.id.edt_to);
            toDateView.setInputType(InputType.TYPE_NULL);

            fromDateView.setOnClickListener(this);
            toDateView.setOnClickListener(this);

            totalRecordView = this.findViewById(R.id.tv_total_record);
            totalWeightView = this.findViewById(R.id.tv_total_weight);
            totalAmountView = this.findViewById(R.id.tv_total_amount);

            searchButton = this.findViewById(R.id.btn_search);
            printButton = this.findViewById(R.id.btn_print);
            pdfButton = this.findViewById(R.id.btn_pdf);

            searchButton.setOnClickListener(this);
            printButton.setOnClickListener(this);
            pdfButton.setOnClickListener(this);

            recyclerView = findViewById(R.id.recyclerView);

            // The adapter gets the records list and this activity as its item click listener.
            if (reportAdapter == null) {
                reportAdapter = new ReportAdapter(this, records, this);
            }

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(reportAdapter);

            dateFormat = new SimpleDateFormat("dd-MM-yyyy");

            Calendar calendar = Calendar.getInstance();

            // Both ends start at today, so the first search covers 00:00:00 to 23:59:59 of the
            // current day.
            fromDate = dateFormat.format(calendar.getTime());
            fromDateView.setText(fromDate);

            toDate = dateFormat.format(calendar.getTime());
            toDateView.setText(toDate);

            fromDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    // Calendar months are zero based, the same as monthOfYear, so the value passes
                    // through unchanged; the current hour and minute remain but the format drops
                    // them.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    fromDate = dateFormat.format(newDate.getTime());
                    fromDateView.setText(fromDate);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

            // Caps the picker at the current moment so no future day can be chosen; the from and
            // to pickers are not checked against each other.
            fromDatePicker.getDatePicker().setMaxDate(new Date().getTime());

            toDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    toDate = dateFormat.format(newDate.getTime());
                    toDateView.setText(toDate);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

            toDatePicker.getDatePicker().setMaxDate(new Date().getTime());

            // Runs the btn_search branch of onClick so the list and totals load as the screen
            // opens.
            searchButton.performClick();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the report as a PDF in AppUtils.getPrintFolder(): a centered title, a six-column
     * table of records, then a three-cell totals table. Any exception inside is caught and
     * printed, so the declared exceptions do not reach the caller, and the success toast with the
     * path is then not shown.
     */
    private void generatePdf(String pdfName) throws FileNotFoundException, DocumentException {
        try {
            File file = new File(AppUtils.getPrintFolder(), pdfName);
            FileOutputStream os = new FileOutputStream(file);
            Document document = new Document();
            // The writer must be attached before document.open(), or the content added to the
            // document is not written to the stream.
            PdfWriter.getInstance(document, os);
            document.open();
            Font fontParagraph = FontFactory.getFont("Helvetica-Bold", 28, BaseColor.BLACK);
            Paragraph paragraph = new Paragraph("Report", fontParagraph);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph);

            // A single-space paragraph serves as a blank line between the title and the table.
            document.add(new Paragraph(" "));

            PdfPTable pdfPTable = new PdfPTable(6);
            pdfPTable.setWidthPercentage(100f);
            pdfPTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            PdfPCell pdfPCell = pdfPTable.getDefaultCell();
            // These default-cell settings apply to the header cells added next.
            pdfPCell.setBorder(Rectangle.BOX);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfPCell.setPadding(10f);
            Font paragraphHeader = new Font(Font.FontFamily.HELVETICA, 14f, Font.BOLD, GrayColor.BLACK);

            // Six header cells fill exactly one row of the six-column table; the third and fourth
            // titles come from the database settings and sit above the item name and price
            // columns.
            pdfPTable.addCell(new Phrase("Serial No.", paragraphHeader));
            pdfPTable.addCell(new Phrase("Date", paragraphHeader));
            pdfPTable.addCell(new Phrase(App.database.getField1Title(), paragraphHeader));
            pdfPTable.addCell(new Phrase(App.database.getField2Title(), paragraphHeader));
            pdfPTable.addCell(new Phrase("Weight", paragraphHeader));
            pdfPTable.addCell(new Phrase("Amount", paragraphHeader));

            // The default cell is changed after the header row, so the data rows get only a bottom
            // border and a smaller padding.
            pdfPCell = pdfPTable.getDefaultCell();
            pdfPCell.setBorder(Rectangle.BOTTOM);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfPCell.setPadding(5f);

            // Each bill adds six cells, one full row; the stored date is read as yyyy-MM-dd
            // HH:mm:ss and shown as dd-MM-yyyy, and the amount goes through AppUtils.formatDecimal
            // with 2.
            for (int counter = 0; counter < records.size(); counter++) {
                Bill bill = records.get(counter);

                pdfPTable.addCell(bill.getSerialNumber()+"");
                pdfPTable.addCell(AppUtils.convertDateFormat(bill.getDate(), "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy"));
                pdfPTable.addCell(bill.getItemName());
                pdfPTable.addCell("" + bill.getPrice());
                pdfPTable.addCell(bill.getWeight()+" "+bill.getUnit());
                pdfPTable.addCell(AppUtils.formatDecimal(2, bill.getAmount()));
            }

            document.add(pdfPTable);
            document.add(new Paragraph(" "));
            document.add(new Paragraph(" "));

            // A new three-column table holds the totals in one boxed row, with padding back to 10
            // and the header font.
            pdfPTable = new PdfPTable(3);
            pdfPTable.setWidthPercentage(100f);
            pdfPTable.setHorizontalAlignment(Element.ALIGN_LEFT);
            pdfPCell = pdfPTable.getDefaultCell();
            pdfPCell.setBorder(Rectangle.BOX);
            pdfPCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            pdfPCell.setPadding(10f);

            // The totals come from the text views, so they are the figures of the last
            // updateTotals call and carry the same unit suffix shown on screen.
            pdfPTable.addCell(new Phrase(getString(R.string.total_record_col) + " " + totalRecordView.getText(), paragraphHeader));
            pdfPTable.addCell(new Phrase(getString(R.string.total_weight_col) + " " + totalWeightView.getText().toString(), paragraphHeader));
            pdfPTable.addCell(new Phrase(getString(R.string.total_amount_col) + " " + totalAmountView.getText().toString(), paragraphHeader));

            document.add(pdfPTable);

            // Closing the document flushes the tables to the file; the toast is reached only if no
            // step above threw.
            document.close();
            AppUtils.showToast(this, "" + file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the text's bytes, in the platform default charset, to the printer sub device. Empty
     * text is skipped, and a device that is not connected gives a short not_connected toast on
     * each call, so one failed print can raise many toasts.
     */
    private void sendText(String message, int subDevice) {
        try {
            if (MainActivity.printerService.isConnected(subDevice)) {
                Log.e("", "devicePosition : " + subDevice);
                Log.e("sendMessage", "message : " + message);
                if (message.length() > 0) {
                    byte[] messageData = message.getBytes();
                    MainActivity.printerService.write(messageData, subDevice);
                }
            } else {
                Toast.makeText(this, "not_connected", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes the same checks as sendText but sends raw command bytes; while connected, a null array
     * is skipped.
     */
    private void sendBytes(byte[] data, int subDevice) {
        try {
            if (MainActivity.printerService.isConnected(subDevice)) {
                Logger.logError("", "devicePosition : " + subDevice);
                Logger.logError("sendCommand", "bytes : " + data);
                if (data != null) {
                    MainActivity.printerService.write(data, subDevice);
                }
            } else {
                Toast.makeText(this, "not_connected", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the report on sub device 1 as a series of writes: a header block, two column header
     * lines, two lines plus a blank line per bill, then totals and the footer. Nothing is sent
     * when the device is not connected. Both row formats add up to 32 characters, for example 5 +
     * 1 + 10 + 1 + 15, matching the divider line.
     */
    private void printReport() {
        try {
            int subDevice = 1;
            if (MainActivity.printerService.isConnected(subDevice)) {

                String dash= App.database.getPrintDivider();
                String dashes = "";

                // The divider string is repeated 32 times, the same width as the formatted rows
                // when the divider is one character.
                for(int i = 0; i < 32; i++) {
                    dashes = dashes + dash;
                }

                // Header, sub header and footer come from shared preferences with fixed fallbacks.
                // An empty sub header or footer is left out, but the header is always printed.
                String headerText = App.sharedPreferences.getString(AppConstants.defaultHeaderKey, "NORTHWIND SCALES");
                String subHeaderText = App.sharedPreferences.getString(AppConstants.defaultSubHeaderKey, "MAIN ROAD, SAMPLE CITY");
                String footerText = App.sharedPreferences.getString(AppConstants.defaultFooterKey, "THANKS VISIT AGAIN");

                // The printer is initialised here and again at the end, so formatting set during
                // this job does not carry over to the next one.
                sendBytes(PrinterCommands.initPrinter(), subDevice);
                sendBytes(PrinterCommands.selectAlignment(1), subDevice);

                sendBytes(PrinterCommands.formatText(headerText + "\r\n", 0, 1, 0, 0, 0), subDevice);

                if (!subHeaderText.equals("")) {
                    sendBytes(PrinterCommands.formatText(subHeaderText + "\r\n", 0, 0, 0, 0, 0), subDevice);
                }

                sendText(getString(R.string.report) + "\r\n", subDevice);
                sendText(dashes + "\r\n", subDevice);

                // Switches alignment for the column rows; the footer later switches back to the
                // value used for the header.
                sendBytes(PrinterCommands.selectAlignment(0), subDevice);

                String nameColTitle = App.database.getField1Title();

                // Titles over 15 characters are cut to their first 14, so they fit the width-15
                // column; a title of exactly 15 is kept.
                if(nameColTitle.length() > 15) {
                    nameColTitle = nameColTitle.substring(0, 14);
                }

                // %-5s left-aligns the serial header in 5 characters, and %10s and %15s
                // right-align the others, padding with spaces.
                String nameColHeader = String.format("%-5s %10s %15s", getString(R.string.s_no), getString(R.string.date), nameColTitle);

                sendText(nameColHeader + "\r\n", subDevice);

                String rateColTitle = App.database.getField2Title();

                if(rateColTitle.length() > 14) {
                    rateColTitle = rateColTitle.substring(0, 13);
                }

                sendText(String.format("%-14s %8s %8s", rateColTitle , getString(R.string.weight), getString(R.string.amount)) + "\r\n", subDevice);
                sendText(dashes + "\r\n", subDevice);

                // Each bill prints as two lines that sit under the two header lines: serial, date
                // and name, then price, weight and amount.
                for(Bill bill : records) {
                    // The stored yyyy-MM-dd HH:mm:ss date prints as dd-MM-yy, eight characters,
                    // inside the width-10 column.
                    String date= AppUtils.convertDateFormat(bill.getDate(), "yyyy-MM-dd HH:mm:ss", "dd-MM-yy");

                    String name= bill.getItemName();

                    if(name.length() > 15) {
                        name = name.substring(0, 14);
                    }

                    sendText(String.format("%-5d %10s %15s",
                            bill.getSerialNumber(), date, name) + "\r\n", subDevice);

                    // The price is turned into text first so it can be trimmed like the title; a
                    // price longer than 14 characters keeps its first 13.
                    String rate= "" + bill.getPrice();

                    if(rate.length() > 14) {
                        rate = rate.substring(0, 13);
                    }

                    // The weight gets the first letter of the bill's unit appended, or nothing
                    // when the unit is empty. %8s pads but never truncates, so output wider than 8
                    // widens the line beyond 32 characters.
                    sendText(String.format("%-14s %8s %8s", rate,
                            "" + AppUtils.formatFixed(3, 3, bill.getWeight()) + (bill.getUnit().equals("") ? "" : bill.getUnit().charAt(0)),
                            AppUtils.formatDecimal(2, bill.getAmount())) + "\r\n", subDevice);

                    sendText("\r\n", subDevice);
                }

                sendText(dashes + "\r\n", subDevice);

                // The totals lines reuse the view texts, as the PDF does.
                sendText(getString(R.string.total_record_col) + " " + totalRecordView.getText() + "\r\n", subDevice);
                sendText(getString(R.string.total_weight_col) + " " + totalWeightView.getText().toString() + "\r\n", subDevice);
                sendText(getString(R.string.total_amount_col) + " " + totalAmountView.getText().toString() + "\r\n", subDevice);

                sendText(dashes + "\r\n", subDevice);

                if (!footerText.equals("")) {
                    sendBytes(PrinterCommands.selectAlignment(1), subDevice);
                    sendText(footerText + "\r\n", subDevice);
                }

                // Adds blank lines after the footer, before the final reset.
                sendText("\n" + "\r\n", subDevice);

                sendBytes(PrinterCommands.initPrinter(), subDevice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes count, weight and amount from records and writes them to the three total views.
     * Weights are parsed from text and summed into three buckets by unit id: 1, 0 and any other
     * id. The buckets are then combined according to the defaultUnitIdKey preference, default 1. A
     * weight that Double.parseDouble cannot read throws, and the views keep their previous text.
     */
    private void updateTotals() {
        try {
            totalRecords = records.size();
            totalWeight = 0;
            totalAmount = 0;
            double totalGram = 0;
            double totalKG = 0;

            for (Bill sale : records) {
                if(sale.getUnitId() == 1) {
                    totalWeight += Double.parseDouble(sale.getWeight());
                } else if(sale.getUnitId() == 0) {
                    totalGram += Double.parseDouble(sale.getWeight());
                } else {
                    totalKG += Double.parseDouble(sale.getWeight());
                }
                totalAmount += sale.getAmount();
            }

            // Example: bucket 1 holds 2, bucket 0 holds 500 and the other bucket holds 1.5. With
            // preference 1, or any value but 0, the total is 2 + 1.5 + 500 / 1000 = 4.0; with
            // preference 0 it is 2 * 1000 + 500 + 1.5 * 1000 = 4000.
            if(App.sharedPreferences.getInt(AppConstants.defaultUnitIdKey, 1) == 1) {
                totalWeight = totalWeight + totalKG + (totalGram / 1000);
            } else if(App.sharedPreferences.getInt(AppConstants.defaultUnitIdKey, 1) == 0) {
                totalWeight = (totalWeight * 1000) + totalGram + (totalKG * 1000);
            } else { // default weightBy KG
                totalWeight = totalWeight + totalKG + (totalGram / 1000);
            }

            totalRecordView.setText("" + totalRecords);
            // The unit suffix is the defaultUnitKey preference, or the second entry of
            // R.array.units when it is unset.
            totalWeightView.setText(AppUtils.formatFixed(3, 3, totalWeight)  + " " + App.sharedPreferences.getString(AppConstants.defaultUnitKey, this.getResources().getStringArray(R.array.units)[1]));
            totalAmountView.setText(AppUtils.formatDecimal(2, totalAmount));

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a file name, prefilled with the current time as yyyyMMdd_HHmmss.pdf, then generates
     * the PDF. Back presses and outside taps do not close the dialog; only its two buttons do.
     */
    public void showPdfNameDialog(final Activity activity) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_pdf_name);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            android.view.WindowManager.LayoutParams wlp = window.getAttributes();

            // The dialog takes 90% of the screen width and only the height its content needs; the
            // transparent drawable replaces the window's default background.
            wlp.width = (int) (AppUtils.getDisplayMetrics(activity).widthPixels * 0.9);
            wlp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button saveButton = dialog.findViewById(R.id.btn_save);

            final EditText pdfNameEdit = dialog.findViewById(R.id.edt_pdf_name);

            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

            String fileName = dateFormat.format(date) + ".pdf";

            pdfNameEdit.setText(fileName);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        String pdfName = pdfNameEdit.getText().toString();
                        if (pdfName.equals("")) {
                            Toast.makeText(activity, "Please enter PDF Name.", Toast.LENGTH_SHORT).show();
                        } else {
                            // A name is accepted when it contains .pdf or .PDF anywhere; other
                            // letter cases are rejected and the dialog stays open.
                            if(!pdfName.contains(".pdf") && !pdfName.contains(".PDF")) {
                                Toast.makeText(activity, "Please enter valid PDF Name.", Toast.LENGTH_SHORT).show();
                            } else {
                                dialog.dismiss();
                                ProgressDialog progressDialog = new ProgressDialog(Reports_Activity.this);
                                progressDialog.setMessage(getString(R.string.please_wait));
                                progressDialog.setCancelable(false);
                                progressDialog.show();

                                // This Handler is created on the main thread, so generatePdf runs
                                // there too; the 100 ms delay lets the progress dialog appear
                                // before the work blocks the thread. The progress dialog is
                                // dismissed whether or not the PDF was written.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            generatePdf(pdfName);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        } catch (DocumentException e) {
                                            e.printStackTrace();
                                        }

                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                }, 100);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes one bill, or all of them when position is -1, once the entered text matches
     * App.database.getPassword(). position is an index into the records list as currently shown.
     */
    public void showPasswordDialog(final Activity activity, final int position) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_password);
            dialog.setCancelable(false);

            Window window = dialog.getWindow();
            android.view.WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.width = (int) (AppUtils.getDisplayMetrics(activity).widthPixels * 0.9);
            wlp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Button cancelButton = dialog.findViewById(R.id.btn_cancel);
            Button deleteButton = dialog.findViewById(R.id.btn_delete);

            final EditText passwordEdit = dialog.findViewById(R.id.edt_password);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        String password = passwordEdit.getText().toString();
                        if (password.equals("")) {
                            Toast.makeText(activity, "Please enter Password.", Toast.LENGTH_SHORT).show();
                        } else {
                            // The records are deleted only when the entered text matches the
                            // password setting. A wrong entry clears the field.
                            if(!password.equals(App.database.getPassword())) {
                                passwordEdit.setText("");
                                Toast.makeText(activity, "Password is wrong.", Toast.LENGTH_SHORT).show();
                            } else {

                                // position -1 deletes every record
                                if(position == -1) {
                                    reportDatabase.clearSales();
                                    records.clear();
                                } else {
                                    // The database row is deleted by the bill's serial number
                                    // before the list entry is removed, because after remove the
                                    // index would point at a different bill.
                                    reportDatabase.deleteSale(records.get(position).getSerialNumber());
                                    records.remove(position);
                                }

                                // The adapter and totals are refreshed after either branch so the
                                // screen matches the database.
                                reportAdapter.setReports(records);
                                updateTotals();

                                dialog.dismiss();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any row tap opens the delete dialog for that row; the object and type arguments are not
     * used.
     */
    @Override
    public void onItemClick(View view, int position, Object object, int type) {
        showPasswordDialog(this, position);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set right after super.onBackPressed() finishes the activity, so this slide animation is
        // used when leaving.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {

                case R.id.imgbtn_back:
                    this.onBackPressed();
                    break;

                case R.id.title_right_text:
                    // -1 makes the password dialog delete all records.
                    showPasswordDialog(Reports_Activity.this, -1);
                    break;

                case R.id.edt_from:
                    fromDatePicker.show();
                    break;

                case R.id.edt_to:
                    toDatePicker.show();
                    break;

                case R.id.btn_print:
                    // Only connection types 0 and 2 print; for any other type the button does
                    // nothing. A blank printer address or an unconnected sub device 1 shows a
                    // message dialog instead.
                    if(App.database.getConnectionType() == 0 || App.database.getConnectionType() == 2) {
                        if (!App.database.getPrinterAddress().equals("") && MainActivity.printerService.isConnected(1)) {
                            final ProgressDialog progressDialog = new ProgressDialog(Reports_Activity.this);
                            progressDialog.setMessage(getString(R.string.please_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            // Uses the same delay as the PDF export: printReport runs on the main
                            // thread 100 ms later, after the progress dialog has been shown.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    printReport();

                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            }, 100);
                        } else {
                            AppUtils.showMessageDialog(this, getString(R.string.app_name), getString(R.string.printer_not_connected));
                        }
                        break;
                    }
                    break;

                case R.id.btn_pdf:
                    try {
                        // With no records the PDF button does nothing.
                        if (records.size() > 0)
                            showPdfNameDialog(Reports_Activity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;

                case R.id.btn_search:
                    // The range is widened to whole days, with 00:00:00 on the from date and
                    // 23:59:59 on the to date, and both are then rewritten as yyyy-MM-dd HH:mm:ss
                    // for the query.
                    String startDate = fromDateView.getText().toString() + " 00:00:00";
                    startDate = AppUtils.convertDateFormat(startDate, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");

                    String endDate = toDateView.getText().toString() + " 23:59:59";
                    endDate = AppUtils.convertDateFormat(endDate, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm:ss");

                    Logger.logError("startDate : " + startDate);
                    Logger.logError("endDate : " + endDate);

                    // The returned list replaces records, so later prints, exports and deletes
                    // work on this result.
                    records = reportDatabase.getSalesByDate(startDate, endDate);
                    reportAdapter.setReports(records);

                    updateTotals();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * reportDatabase is created before initViews because initViews ends with a search that queries
     * it. Any exception during setup is only printed, which can leave the screen partly set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            SdkInitializer.initialize(this.getApplication(), AppConstants.hashSeed);
            setContentView(R.layout.activity_reports);

            reportDatabase = new DbHelper(this);

            initViews();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
