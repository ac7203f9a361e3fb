/*
 * Runs text-selection work for a list of items on one background thread, so callers only post
 * requests and read results back. Each public method forwards to the inner Worker, which keeps one
 * slot per kind of request: list, transform, offset, point, and one slot shared by selection and
 * quadrilaterals requests. A newer request overwrites the pending one of its kind. The worker
 * thread picks one slot at a time under the monitor, runs the task outside it, and publishes shape
 * or quadrilateral results back under the monitor. awaitQuadrilaterals waits for the worker to go
 * idle and then finishes the pending updates on the caller's thread.
 */
package com.solvalio.android.pdf.columns;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.shapes.Shape;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public class SelectionWorker {

    /**
     * One unit of work, built under the Worker's monitor and executed by the worker thread after
     * the monitor is released.
     */
    private interface Task {
        void execute();
    }

    /**
     * The background thread together with its pending-request slots. The slots and result fields
     * are read and written under this object's monitor, which producers notify and the thread
     * waits on.
     */
    private class Worker extends Thread {

        /**
         * The latest offset, point and transform posted by callers. dispatchNext or
         * awaitQuadrilaterals consumes each one once and then sets it back to null.
         */
        private PointF pendingOffset;
        private PointF pendingPoint;
        private Matrix pendingMatrix;

        /**
         * Created by ListTask on the worker thread. Until it exists, hasWork ignores every slot
         * except the list.
         */
        private TextSelectionImpl engine;
        private Task listTask;
        private Task selectionTask;
        /**
         * True when the last dispatched step was a point update, so a waiting selection request
         * gets the next turn.
         */
        private boolean pointNext;
        /**
         * Handoff from dispatchNext to run; run clears it right after reading it under the
         * monitor.
         */
        private Task task;

        /**
         * Set by run while the thread waits with nothing to do; awaitQuadrilaterals blocks until
         * it is true.
         */
        private boolean ready;
        /**
         * True when the engine state has changed since quadrilaterals were last computed. It
         * starts true so that the first awaitQuadrilaterals computes them.
         */
        private boolean dirty = true;

        /**
         * Set when QuadrilateralsTask publishes a new result and cleared when a caller takes it.
         */
        private boolean changed;
        private Shape selection;
        private Collection<PointF[]> quadrilaterals;

        /**
         * Returns the shape last published by SelectionTask, or null before one has run.
         */
        public synchronized Shape getSelection() {
            return selection;
        }

        // Point updates and selection requests take turns once both are pending.
        private void dispatchNext() {
            // Checks slots in a fixed priority: a new item list first, then a transform, then an
            // offset. Only after those comes the alternation between points and selection
            // requests.
            if (listTask != null) {
                task = listTask;
                listTask = null;
            } else if (pendingMatrix != null) {
                // The transform is applied here, while run still holds the monitor, instead of
                // becoming a task. task stays null, so run simply loops and dispatches again.
                engine.setTransform(pendingMatrix);
                pendingMatrix = null;
                dirty = true;
            } else if (pendingOffset != null) {
                // A pending offset becomes a PointTask, which calls beginSelection.
                task = new PointTask(pendingOffset);
                pendingOffset = null;
            } else if ((!pointNext && pendingPoint != null) || selectionTask == null) {
                if (pendingPoint == null) {
                    // Nothing is dispatched on this path and task stays null.
                    return;
                }
                pointNext = true;
                // A pending point becomes an OffsetTask, which calls extendSelection.
                task = new OffsetTask(pendingPoint);
                pendingPoint = null;
            } else {
                pointNext = false;
                task = selectionTask;
                selectionTask = null;
            }
        }

        private class MatrixTask implements Task {

            Worker owner;
            Matrix matrix;

            @Override
            public void execute() {
                owner.engine.setTransform(matrix);
            }
        }

        /**
         * Replaces any transform not yet applied; notify wakes a thread waiting on this monitor.
         */
        public synchronized void queueTransform(Matrix aMatrix) {
            pendingMatrix = aMatrix;
            notify();
        }

        private class PointTask implements Task {

            PointF point;

            PointTask(PointF aPoint) {
                point = aPoint;
            }

            @Override
            public void execute() {
                // dirty marks the cached quadrilaterals stale, so awaitQuadrilaterals recomputes
                // them.
                engine.beginSelection(point);
                dirty = true;
            }
        }

        /**
         * Hands over the latest published quadrilaterals and clears changed, so isChanged stays
         * false until the next QuadrilateralsTask.
         */
        public synchronized Collection<PointF[]> takeQuadrilaterals() {
            changed = false;
            return quadrilaterals;
        }

        private class SelectionTask implements Task {

            @Override
            public void execute() {
                // The shape is computed without holding the monitor, so callers can keep queueing
                // while it runs; only the publication is synchronized.
                Shape shape = engine.getSelectionShape();
                synchronized (SelectionWorker.Worker.this) {
                    selection = shape;
                }
            }
        }

        public synchronized boolean isChanged() {
            return changed;
        }

        /**
         * Shares the selectionTask slot with requestQuadrilaterals, so whichever of the two was
         * called last is the one that runs.
         */
        public synchronized void requestSelection() {
            selectionTask = new SelectionTask();
            notify();
        }

        private class QuadrilateralsTask implements Task {

            @Override
            public void execute() {

                // A raw Vector from the engine, published as the Collection of point arrays that
                // callers receive.
                Vector quads = engine.getQuadrilaterals();

                synchronized (SelectionWorker.Worker.this) {
                    quadrilaterals = quads;
                    changed = true;
                    dirty = false; // no need to reacquire
                }
            }

        }

        public synchronized void requestQuadrilaterals() {
            selectionTask = new QuadrilateralsTask();
            notify();
        }

        public synchronized void queuePoint(PointF aPoint) {
            pendingPoint = aPoint;
            notify();
        }

        public synchronized void queueOffset(PointF aOffset) {
            pendingOffset = aOffset;
            notify();
        }

        private class ListTask implements Task {

            List items;

            ListTask(List aList) {
                items = aList;
            }

            @Override
            public void execute() {
                // The list slot is dispatched before every other slot, so later offsets, points
                // and transforms act on this engine.
                engine = new TextSelectionImpl(items, 0);
            }
        }

        /**
         * Called from the SelectionWorker constructor before the thread starts, so the thread's
         * first step is building the engine.
         */
        public synchronized void queueList(List<Item> aList) {
            listTask = new ListTask(aList);
            notify();
        }

        private boolean hasWork() {
            // Equivalent to: a list is pending, or an engine exists and at least one other slot is
            // pending. Before the engine exists, queued points, offsets, transforms and requests
            // wait.
            return (listTask != null || engine != null) &&
                    (listTask != null ||
                            (pendingOffset != null ||
                                    pendingPoint != null ||
                                    selectionTask != null || pendingMatrix != null));
        }

        private class OffsetTask implements Task {

            PointF point;

            OffsetTask(PointF aPoint) {
                point = aPoint;
            }

            @Override
            public void execute() {
                engine.extendSelection(point);
                dirty = true;
            }
        }

        /**
         * Blocks until the worker is idle, then applies any pending transform, offset and point on
         * the caller's thread and recomputes quadrilaterals if stale.
         */
        public synchronized Collection<PointF[]> awaitQuadrilaterals() {
            // Loops because a producer's notify can wake this caller instead of the worker; only
            // ready, set by an idle worker, ends the wait. An interrupt is swallowed and waiting
            // resumes.
            while (!ready) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }

            // Applies pending updates in the same order dispatchNext uses: transform, then offset,
            // then point.
            if (pendingMatrix != null) {
                engine.setTransform(pendingMatrix);
                pendingMatrix = null;
                dirty = true;
            }

            if (pendingOffset != null) {
                engine.beginSelection(pendingOffset);
                pendingOffset = null;
                dirty = true;
            }

            if (pendingPoint != null) {
                engine.extendSelection(pendingPoint);
                pendingPoint = null;
                dirty = true;
            }

            // Skips the engine call when the last QuadrilateralsTask already computed them and
            // nothing has changed since.
            if (dirty) {
                quadrilaterals = engine.getQuadrilaterals();
                dirty = false;
            }

            // Clears the alternation, the handoff and changed, since the caller now holds the
            // current result.
            pointNext = false;
            task = null;
            changed = false;
            return quadrilaterals;
        }

        @Override
        public void run() {
            while (true) {
                Task builtTask;
                // Only slot inspection happens under the monitor; the task runs after the monitor
                // is released.
                synchronized (this) {
                    while (!hasWork()) {
                        try {
                            // Marks the worker idle and wakes a waiting awaitQuadrilaterals caller
                            // before sleeping.
                            ready = true;
                            notify();
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt from shutdown ends the thread and releases the engine.
                            return;
                        }
                        // After a wake-up, the while re-checks hasWork, because the notify may
                        // have carried nothing for this thread.
                        ready = false;
                    }

                    dispatchNext();
                    builtTask = task;
                    task = null;
                }
                if (builtTask != null) {
                    // Executed without the monitor, so queue calls never block on engine work.
                    builtTask.execute();
                }
            }
        }
    }

    /**
     * Created with the SelectionWorker; the constructor starts its thread.
     */
    private Worker worker = new Worker();

    /**
     * Blocks until the worker thread is idle.
     */
    public Collection<PointF[]> getQuadrilaterals() {
        return worker.awaitQuadrilaterals();
    }

    public Shape getSelectionShape() {
        return worker.getSelection();
    }

    public void queueTransform(Matrix aMatrix) {
        worker.queueTransform(aMatrix);
    }

    public void queueOffset(PointF aOffset) {
        worker.queueOffset(aOffset);
    }

    public void queuePoint(PointF aPoint) {
        worker.queuePoint(aPoint);
    }

    /**
     * The list is queued before start, so the thread's first dispatch builds the engine.
     */
    public SelectionWorker(List<Item> items) {
        worker.queueList(items);
        worker.start();
    }

    /**
     * Lets a caller poll for a quadrilaterals result that requestQuadrilaterals produced and
     * takeQuadrilaterals has not yet collected.
     */
    public boolean isChanged() {
        return worker.isChanged();
    }

    /**
     * Ends the worker thread once the queued work is done; call it when the worker is discarded.
     */
    public void shutdown() {
        worker.interrupt();
    }

    public void requestSelection() {
        worker.requestSelection();
    }

    public void requestQuadrilaterals() {
        worker.requestQuadrilaterals();
    }

    public Collection<PointF[]> takeQuadrilaterals() {
        return worker.takeQuadrilaterals();
    }
}
