package weaver.monitor.rule.common.serviceInspection.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Fills a Word template: each ${key} of its paragraphs and table cells becomes the value of key.
 */
public class WordUtil {

    public static XWPFDocument fillWordDocument(Map<String, String> params, String templatePath) throws IOException {
        try (InputStream in = new FileInputStream(templatePath)) {
            XWPFDocument document = new XWPFDocument(in);
            List<XWPFParagraph> paragraphs = new ArrayList<>(document.getParagraphs());
            for (XWPFTable table : document.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        paragraphs.addAll(cell.getParagraphs());
                    }
                }
            }
            for (XWPFParagraph paragraph : paragraphs) {
                fill(paragraph, params);
            }
            return document;
        }
    }

    /** The runs of a paragraph are joined into its first so a key split over runs is found. */
    private static void fill(XWPFParagraph paragraph, Map<String, String> params) {
        String text = paragraph.getText();
        if (text == null || !text.contains("${")) {
            return;
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            text = text.replace("${" + param.getKey() + "}", param.getValue() == null ? "" : param.getValue());
        }
        List<XWPFRun> runs = paragraph.getRuns();
        for (int i = runs.size() - 1; i > 0; i--) {
            paragraph.removeRun(i);
        }
        (runs.isEmpty() ? paragraph.createRun() : runs.get(0)).setText(text, 0);
    }

    public static void closeDocument(XWPFDocument document) {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                // closing a document read into memory holds nothing else
            }
        }
    }
}
