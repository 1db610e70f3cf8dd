package de.priritor.emsgui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Scrolling bandwidth graph. While started, the current value is sampled once a second; the
 * newest sample is drawn at the trailing edge, each bar scaled against the maximum.
 */
public class BandwidthMonitor extends JPanel {
    static final int SAMPLES = 100;
    static final int HEIGHT = 30;
    static final int INTERVAL = 1000;

    int[] history = new int[SAMPLES];
    int next;                // index the next sample goes to
    volatile int current;
    volatile int maximum;
    Timer timer;

    public BandwidthMonitor(EMSGUI emsgui) {
        setComponentOrientation(emsgui.co);
        Dimension d = new Dimension(SAMPLES, HEIGHT);
        setPreferredSize(d);
        setMinimumSize(d);
        setMaximumSize(d);
        setBackground(Color.BLACK);
        timer = new Timer(INTERVAL, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                sample();
            }
        });
    }

    public void setMaximumBandwidth(int max) {
        maximum = max;
    }

    public void setCurrentBandwidth(int bw) {
        current = bw;
    }

    /**
     * Clears the graph. The values come already scaled, so the unit does not change the drawing.
     */
    public synchronized void reset(boolean bytes) {
        Arrays.fill(history, 0);
        next = 0;
        current = 0;
        repaint();
    }

    public void start() {
        timer.start();
    }

    public void stop() {
        timer.stop();
    }

    synchronized void sample() {
        history[next] = current;
        next = (next + 1) % SAMPLES;
        repaint();
    }

    protected synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth();
        int h = getHeight();
        // Without a maximum the largest sample fills the height.
        int max = maximum;
        if (max <= 0)
            for (int i = 0; i < SAMPLES; i++)
                if (history[i] > max) max = history[i];
        if (max <= 0) return;
        boolean ltr = getComponentOrientation().isLeftToRight();
        g.setColor(Color.GREEN);
        for (int i = 0; i < SAMPLES && i < w; i++) {
            int v = history[(next - 1 - i + SAMPLES) % SAMPLES];
            if (v > max) v = max;
            int y = (int) ((long) v * h / max);
            int x = ltr ? w - 1 - i : i;
            if (y > 0) g.drawLine(x, h - 1, x, h - y);
        }
    }
}
