// Stand-in for ML Kit's TextRecognizer (native pipeline not available here): writes the bitmap as PNG, runs Debian's tesseract (spa, else eng) in a background thread and builds blocks and lines from its TSV.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer implements Closeable {
    private static final ExecutorService HILOS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "tesseract");
        t.setDaemon(true);
        return t;
    });
    private static String idioma;

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> fuente = new TaskCompletionSource<>();
        File png;
        try {
            png = File.createTempFile("ocr", ".png");
            try (FileOutputStream salida = new FileOutputStream(png)) {
                // Only the bitmap is written, and the image's rotation is ignored, unlike ML Kit,
                // which recognizes the image turned by its rotation degrees.
                if (!image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, salida)) {
                    throw new IOException("No se pudo escribir el PNG");
                }
            }
        } catch (IOException e) {
            fuente.setException(e);
            return fuente.getTask();
        }
        HILOS.execute(() -> {
            try {
                String tsv = correr("tesseract", png.getPath(), "stdout", "-l", idioma(), "tsv");
                fuente.setResult(leerTsv(tsv));
            } catch (Exception e) {
                fuente.setException(e);
            } finally {
                png.delete();
            }
        });
        return fuente.getTask();
    }

    /**
     * Does nothing here, so process keeps working after close; ML Kit's close releases the
     * recognizer's resources.
     */
    @Override
    public void close() {
    }

    private static synchronized String idioma() throws IOException, InterruptedException {
        if (idioma == null) {
            idioma = correr("tesseract", "--list-langs").lines().anyMatch("spa"::equals) ? "spa" : "eng";
        }
        return idioma;
    }

    private static String correr(String... orden) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(orden).redirectErrorStream(false).start();
        ByteArrayOutputStream errores = new ByteArrayOutputStream();
        Thread drenar = new Thread(() -> {
            try (InputStream err = p.getErrorStream()) {
                err.transferTo(errores);
            } catch (IOException ignorada) {
                // El proceso terminó.
            }
        });
        drenar.start();
        String salida;
        try (InputStream in = p.getInputStream()) {
            salida = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int codigo = p.waitFor();
        drenar.join();
        if (codigo != 0) throw new IOException(orden[0] + " terminó con " + codigo + ": " + errores);
        return salida;
    }

    /** Las palabras (nivel 5) del TSV agrupadas en bloques y líneas; las cajas son la unión de las de sus palabras. */
    private static Text leerTsv(String tsv) {
        Map<String, Map<String, List<String[]>>> bloques = new LinkedHashMap<>();
        for (String fila : tsv.split("\n")) {
            String[] c = fila.split("\t", -1);
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
            bloques.computeIfAbsent(c[1] + "/" + c[2], k -> new LinkedHashMap<>())
                    .computeIfAbsent(c[3] + "/" + c[4], k -> new ArrayList<>())
                    .add(c);
        }
        List<Text.TextBlock> lista = new ArrayList<>();
        List<String> textos = new ArrayList<>();
        for (Map<String, List<String[]>> bloque : bloques.values()) {
            List<Text.Line> lineas = new ArrayList<>();
            List<String> textosBloque = new ArrayList<>();
            Rect cajaBloque = null;
            for (List<String[]> palabras : bloque.values()) {
                List<String> textosLinea = new ArrayList<>();
                Rect caja = null;
                for (String[] p : palabras) {
                    int izq = Integer.parseInt(p[6]), arriba = Integer.parseInt(p[7]);
                    Rect r = new Rect(izq, arriba, izq + Integer.parseInt(p[8]), arriba + Integer.parseInt(p[9]));
                    if (caja == null) caja = r; else caja.union(r);
                    textosLinea.add(p[11].trim());
                }
                String linea = String.join(" ", textosLinea);
                lineas.add(new Text.Line(linea, caja));
                textosBloque.add(linea);
                if (cajaBloque == null) cajaBloque = new Rect(caja); else cajaBloque.union(caja);
            }
            String textoBloque = String.join("\n", textosBloque);
            lista.add(new Text.TextBlock(textoBloque, cajaBloque, lineas));
            textos.add(textoBloque);
        }
        return new Text(String.join("\n", textos), lista);
    }
}
