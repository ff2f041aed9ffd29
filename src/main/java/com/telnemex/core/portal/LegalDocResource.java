/*
 * Reads a UTF-8 Markdown resource into a list of lines kept whole as fullText, and gathers as
 * summary the dash bullets between the first "## " heading and the next "---" or "## " line. load
 * is the only way to get an instance, and it wraps both lists unmodifiable. A missing or
 * unreadable resource does not throw: message lines are put into the lists instead, so summary is
 * never empty.
 */
package com.telnemex.core.portal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Загружает Markdown-документ из ресурсов и вытаскивает краткую
 * выжимку (summary) из первой секции {@code ## ...}.
 *
 * Контракт файла:
 *   - Первый {@code ## ...} открывает блок краткой выжимки.
 *   - Блок заканчивается на следующей {@code ---} или следующем {@code ## ...}.
 *   - Внутри — буллеты вида {@code - ...}.
 */
public final class LegalDocResource {

    public final List<String> summary;
    public final List<String> fullText;

    private LegalDocResource(List<String> summary, List<String> fullText) {
        this.summary = summary;
        this.fullText = fullText;
    }

    /** Загружает MD из classpath по resourcePath и парсит summary-секцию. */
    public static LegalDocResource load(String resourcePath) {
        List<String> summary = new ArrayList<String>();
        List<String> fullText = new ArrayList<String>();

        // Returns null rather than throwing when the path is absent from the classpath.
        InputStream is = LegalDocResource.class.getResourceAsStream(resourcePath);
        if (is == null) {
            summary.add("Ресурс не найден в сборке: " + resourcePath);
            fullText.add("Resource " + resourcePath + " not found in mod jar.");
            return new LegalDocResource(Collections.unmodifiableList(summary),
                    Collections.unmodifiableList(fullText));
        }

        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8));
            List<String> all = new ArrayList<String>();
            String line;
            while ((line = br.readLine()) != null) {
                all.add(line);
            }
            br.close();

            // Буллеты после первого {@code ## } до {@code ---} или следующего {@code ## } — summary.
            boolean inSummary = false;
            // Example: lines "# T", "## Кратко", "- a", "  - b", "text", "---", "- c" give summary
            // ["a", "b"]; the indented bullet counts because it is trimmed, "text" is skipped, and
            // "- c" is never reached.
            for (int i = 0; i < all.size(); i++) {
                String l = all.get(i);
                if (!inSummary && l.startsWith("## ")) {
                    inSummary = true;
                    continue;
                }
                if (inSummary) {
                    // Tested on the untrimmed line, so only a "---" or "## " at column zero ends
                    // the block.
                    if (l.startsWith("---") || l.startsWith("## ")) break;
                    String trimmed = l.trim();
                    if (trimmed.startsWith("- ")) {
                        summary.add(trimmed.substring(2));
                    }
                }
            }

            // Reached when the file has no "## " heading or no bullets under it.
            if (summary.isEmpty()) {
                summary.add("Не удалось разобрать выжимку документа.");
            }
            // fullText keeps every line, headings and summary bullets included, so a screen can
            // show the whole file unchanged.
            fullText.addAll(all);
        } catch (IOException e) {
            summary.add("Ошибка чтения: " + e.getMessage());
            fullText.add("Error reading " + resourcePath + ": " + e.getMessage());
        }

        return new LegalDocResource(Collections.unmodifiableList(summary),
                Collections.unmodifiableList(fullText));
    }
}
