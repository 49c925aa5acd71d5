package com.garvevik.doorknocking;

// Runs the given step each time it is run itself, for example to blink a view.
public class ProgressToggler implements Runnable {
    private final Runnable step;

    public ProgressToggler(Runnable step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.run();
    }
}
