/*
 * Stand-in terminal part: the LCD. Keeps the text drawn on it, line by line, and its cursor
 * (column, line). Drawing starts at the cursor; a newline moves it to the next line.
 */
package com.newland.me.terminal;

import java.util.ArrayList;
import java.util.List;

public class Screen {
    private final List<StringBuilder> lines = new ArrayList<StringBuilder>();
    private int column;
    private int line;

    public synchronized void clear() {
        lines.clear();
        column = 0;
        line = 0;
    }

    public synchronized void draw(String text) {
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                line++;
                column = 0;
                continue;
            }
            while (lines.size() <= line) {
                lines.add(new StringBuilder());
            }
            StringBuilder row = lines.get(line);
            while (row.length() < column) {
                row.append(' ');
            }
            if (column < row.length()) {
                row.setCharAt(column, c);
            } else {
                row.append(c);
            }
            column++;
        }
    }

    public synchronized void moveCursor(int column, int line) {
        this.column = column;
        this.line = line;
    }

    public synchronized int getCursorColumn() {
        return column;
    }

    public synchronized int getCursorLine() {
        return line;
    }

    /** What the screen shows, its lines joined by newlines. */
    public synchronized String getText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines.get(i));
        }
        return sb.toString();
    }
}
