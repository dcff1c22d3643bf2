// Stand-in for the text recognizer (com.google.android.gms.vision.text.TextRecognizer). The Play
// services recognizer is never available here, so detect() hands the frame's bitmap to the
// tesseract OCR program (Debian's tesseract-ocr) and builds blocks, lines and words from its TSV
// output. The recognizer is operational when a tesseract executable is on the PATH.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextRecognizer extends Detector<TextBlock> {

    private static final String TAG = "TextRecognizer";
    private static final int LEVEL_BLOCK = 2;
    private static final int LEVEL_LINE = 4;
    private static final int LEVEL_WORD = 5;

    private final File workDir;

    private TextRecognizer(Context context) {
        workDir = context.getCacheDir();
    }

    public boolean isOperational() {
        return findTesseract() != null;
    }

    /**
     * Runs tesseract on the frame's bitmap and returns its blocks keyed 0, 1, 2... in reading
     * order; empty when tesseract is missing, fails or finds no text.
     */
    @Override
    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File tesseract = findTesseract();
        if (tesseract == null) {
            return blocks;
        }
        File png = null;
        try {
            png = File.createTempFile("ocr_frame", ".png", workDir);
            try (OutputStream out = new FileOutputStream(png)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder(tesseract.getPath(), png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                readTsv(reader, blocks);
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                Log.w(TAG, "tesseract exited with " + exitCode);
            }
        } catch (IOException e) {
            Log.e(TAG, "Text recognition failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (png != null) {
                png.delete();
            }
        }
        return blocks;
    }

    /**
     * Reads tesseract's TSV rows (level, page, block, paragraph, line, word, left, top, width,
     * height, confidence, text). A row of block level or above ends the current block, a row of
     * line level or above ends the current line; lines without words and blocks without lines are
     * dropped.
     */
    private static void readTsv(BufferedReader reader, SparseArray<TextBlock> blocks) throws IOException {
        Rect blockBox = null;
        Rect lineBox = null;
        List<Text> lines = new ArrayList<>();
        List<Text> words = new ArrayList<>();
        while (true) {
            String row = reader.readLine();
            String[] cells = row == null ? null : row.split("\t", -1);
            // Skips the header row and anything that is not a full data row.
            if (cells != null && (cells.length < 12 || !cells[0].matches("\\d+"))) {
                continue;
            }
            // The end of the output closes the open line and block like a new page would.
            int level = cells == null ? 1 : Integer.parseInt(cells[0]);
            if (level <= LEVEL_LINE && !words.isEmpty()) {
                lines.add(new Text(joinValues(words, " "), lineBox, words));
                words = new ArrayList<>();
            }
            if (level <= LEVEL_BLOCK && !lines.isEmpty()) {
                blocks.append(blocks.size(), new TextBlock(joinValues(lines, "\n"), blockBox, lines));
                lines = new ArrayList<>();
            }
            if (cells == null) {
                return;
            }
            int left = Integer.parseInt(cells[6]);
            int top = Integer.parseInt(cells[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
            String text = cells[11].trim();
            if (level == LEVEL_BLOCK) {
                blockBox = box;
            } else if (level == LEVEL_LINE) {
                lineBox = box;
            } else if (level == LEVEL_WORD && !text.isEmpty()) {
                words.add(new Text(text, box, Collections.<Text>emptyList()));
            }
        }
    }

    private static String joinValues(List<Text> parts, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Text part : parts) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(part.getValue());
        }
        return joined.toString();
    }

    /** The first executable named tesseract in the PATH directories, or null. */
    private static File findTesseract() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, "tesseract");
            if (file.isFile() && file.canExecute()) {
                return file;
            }
        }
        return null;
    }

    public static class Builder {

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public TextRecognizer build() {
            return new TextRecognizer(context);
        }
    }
}
