package com.aldevel.app.yourcloset.task;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.AsyncTask;

import com.aldevel.app.yourcloset.image.ColorDistance;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This asynchronous task takes an image, builds a grid behind it and
 * attempts to connect the grid cells on the outline of the given image
 * to form a path. The path generated is an arbitrary polygon that closely
 * approximates the outline of the image in the bitmap.
 *
 * It takes as input a bitmap, a start point on the item to trace the
 * outline from, a tolerance value for how much color variance to assume
 * the entirety of the item has and a listener to publish events.
 */
public final class OutlineTask extends AsyncTask {

    /**
     * Replaced in computePath from the bitmap size before the grid is built.
     */
    int cellSize = 10;
    /**
     * Indexed [column][row]. 0 = not yet visited, 1 = matches the start color, 2 = visited but no
     * match; any nonzero cell is skipped when tracing.
     */
    int[][] grid;
    int tolerance;
    int edgeColor;
    Bitmap bitmap;
    OutlineListener listener;

    /**
     * Constructor.
     *
     * @param bitmap    the bitmap containing the image
     * @param tolerance the amount of color variance in the item
     * @param listener  the listener that publishes events
     */
    public OutlineTask(Bitmap bitmap, int tolerance, OutlineListener listener) {
        this.bitmap = bitmap;
        this.tolerance = tolerance;
        this.listener = listener;
    }

    @Override
    protected final void onPreExecute() {
        if (!isCancelled()) {
            listener.onOutlineStart();
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // params[0] must hold the start point as x and y in bitmap pixels.
        return computePath((float[]) params[0]);
    }

    @Override
    protected final void onPostExecute(Object paths) {
        // A null path means tracing failed; nothing is reported once the task is cancelled.
        if (paths == null && !isCancelled()) {
            listener.onError();
        } else if (paths != null && !isCancelled()) {
            try {
                // A RuntimeException thrown by the listener is caught and not passed on.
                listener.onOutline((Path) paths);
            } catch (RuntimeException e) {
                isCancelled();
            }
        }
    }

    private Path computePath(float[]... params) {
        ArrayList<int[]> outline = null;
        float[] startPoint = params[0];
        Path path;
        
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Points on the bitmap border also count as outside.
            if (startPoint[0] <= 0 || startPoint[0] >= width ||
                    startPoint[1] <= 0 || startPoint[1] >= height) {
                // the outline is still null here, so this fails and ends in the null result below
                return buildPath(scaleContour(simplify(outline), cellSize), cellSize);
            }
            // use the hem color as the color of the garment
            edgeColor = bitmap.getPixel((int) startPoint[0], (int) startPoint[1]);
            // minimum cell size is 3
            cellSize = Math.max(3, (width/100 + height/75) / 2);
            // first, chunk the bitmap into a grid
            int dx = width/cellSize;
            int dy = height/cellSize;
            // Round up so a partial cell at the right or bottom still gets a column or row. E.g.
            // 1005x750 gives cell size (10+10)/2 = 10, then 101 columns by 75 rows.
            if (dx * cellSize < width) {
                dx += 1;
            }
            if (dy * cellSize < height) {
                dy += 1;
            }
            // grid of booleans to store whether a piece of cloth is found in 
            // the grid cell - we use ints instead of booleans since we want to 
            // be able to track if a cell is to be ignored 
            grid = new int[dx][dy];
            // find the actual contour (outline)
            outline = new ArrayList<>();
            int x = (int) (startPoint[0] / cellSize);
            int y = (int) (startPoint[1] / cellSize);
            // Seed a 2x2 square holding the start cell, shifted to whichever side fits in the
            // grid, listed in order around the square. If none fits, outline stays empty and the
            // later get(0) throws, giving a null path.
            if (x-1 >= 0 && y-1 >= 0) {
                outline.add(new int[]{x-1, y-1});
                outline.add(new int[]{x-1, y});
                outline.add(new int[]{x, y});
                outline.add(new int[]{x, y-1});
            } else if (x-1 >= 0 && y+1 < grid[x].length) {
                outline.add(new int[]{x-1, y});
                outline.add(new int[]{x-1, y+1});
                outline.add(new int[]{x, y+1});
                outline.add(new int[]{x, y});
            } else if (x+1 < grid.length && y+1 < grid[x].length) {
                outline.add(new int[]{x, y});
                outline.add(new int[]{x, y+1});
                outline.add(new int[]{x+1, y+1});
                outline.add(new int[]{x+1, y});
            } else if (x+1 < grid.length && y-1 >= 0) {
                outline.add(new int[]{x, y});
                outline.add(new int[]{x+1, y});
                outline.add(new int[]{x+1, y-1});
                outline.add(new int[]{x, y-1});
            }

            for (int[] cell : outline) {
                // Mark the seed as matching so walkNeighbors never visits these cells again.
                grid[cell[0]][cell[1]] = 1;
            }

            // keep growing the contour while a pass adds cells; the last
            // contour that still grew is the one used
            ArrayList<int[]> traced = connectContour(outline);
            // If the traced chain does not wrap back to its start, append the first seed cell to
            // close the loop.
            if (!isAdjacent(traced.get(0), traced.get(traced.size() - 1))) {
                traced.add(outline.get(0));
            }
            while (traced.size() > outline.size()) {
                ArrayList<int[]> ret = connectContour(traced);
                if (!isAdjacent(ret.get(0), ret.get(ret.size() - 1))) {
                    ret.add(traced.get(0));
                }
                outline = traced;
                traced = ret;
            }

            // scale the outline path so that it looks more accurate
            outline = simplify(outline);
            // simplify checks against grid borders, so it must run on cell coordinates before they
            // are scaled to pixels.
            outline = scaleContour(outline, cellSize);
            path = buildPath(outline, cellSize);
        } catch (RuntimeException e) {
            isCancelled();
            path = null;
        }
        return path;
    }

    private Path buildPath(ArrayList<int[]> outline, int cellSize) {
        Path path = new Path();
        // The last point connects back to the first; the path is never closed with close().
        for (int i = 0; i < outline.size(); i += 1) {
            int[] start = outline.get(i);
            int[] end = outline.get((i+1) % outline.size());
            ArrayList<int[]> probed = probeLine(start, end, cellSize);
            for (int[] cell : probed) {
                if (path.isEmpty()) {
                    path.moveTo(cell[0], cell[1]);
                } else {
                    path.lineTo(cell[0], cell[1]);
                }
            }
        }
        return path;
    }

    /**
     * Turns each cell into one pixel corner of its square, picked by the direction to the next
     * cell: +y top-left, +x bottom-left, -y bottom-right, -x top-right, no movement top-left. E.g.
     * cell (2,3), cellSize 10, moving +x gives (20,40).
     */
    private static ArrayList<int[]> scaleContour(ArrayList<int[]> outline, int cellSize) {
        ArrayList<int[]> fitted = new ArrayList<>();
        for (int i = 0; i < outline.size(); i += 1) {
            int[] start = outline.get(i);
            int[] end = outline.get((i+1) % outline.size());
            int[] pt;
            int dy = end[1] - start[1];
            int dx = end[0] - start[0];
            if (dy > 0 && dx <= 0) {
                pt = new int[]{start[0] * cellSize, start[1] * cellSize};
            } else if (dy >= 0 && dx > 0) {
                pt = new int[]{start[0] * cellSize, (start[1] + 1) * cellSize};
            } else if (dy < 0 && dx >= 0) {
                pt = new int[]{(start[0] + 1) * cellSize, (start[1] + 1) * cellSize};
            } else if (dy <= 0 && dx < 0) {
                pt = new int[]{(start[0] + 1) * cellSize, start[1] * cellSize};
            } else {
                pt = new int[]{start[0] * cellSize, start[1] * cellSize};
            }
            fitted.add(pt);
        }
        return fitted;
    }

    private ArrayList<int[]> probeLine(int[] start, int[] end, int lineLen) {
        int maxX = bitmap.getWidth() - 1;
        int maxY = bitmap.getHeight() - 1;
        ArrayList<int[]> ret;
        // When both ends lie on the bitmap border, the segment is kept as just its two ends.
        if ((start[0] == 0 || start[1] == 0 || start[0] >= maxX || start[1] >= maxY) &&
                (end[0] == 0 || end[1] == 0 || end[0] >= maxX || end[1] >= maxY)) {
            ret = new ArrayList<>();
            ret.add(start);
            ret.add(end);
        } else {
            ret = new ArrayList<>();
            // unit step from start towards end
            int dx = end[0] > start[0]?1:end[0] < start[0]?-1:0;
            int dy = end[1] > start[1]?1:end[1] < start[1]?-1:0;
            // sample points along the segment
            for (int i = 0; i < lineLen; i += 1) {
                int finx = dx * i + start[0] , finy = dy * i + start[1];
                if (finx < 0) {
                    finx = 0;
                } else if (finx >= maxX) {
                    finx = maxX;
                }
                if (finy < 0) {
                    finy = 0;
                } else if (finy >= maxY) {
                    finy = maxY;
                }
                ret.add(new int[]{finx, finy});
            }
            // Push each sample perpendicular to the step, along (-dy, dx) if it matches and the
            // other way if not, by at most max(2, lineLen/2) pixels, stopping before the color
            // changes. E.g. cellSize 10 moves up to 5. Samples are fresh arrays, so start and end
            // stay unchanged.
            for (int[] pt : ret) {
                boolean inEdge = isEdgeColor(bitmap.getPixel(pt[0], pt[1]), edgeColor, tolerance);
                int side = inEdge?1:-1;
                int cnt = Math.max(2, lineLen/2);
                for (int i = 1; i <= cnt; i += 1) {
                    int px = pt[0] - (dy * side);
                    int py = pt[1] + (dx * side);
                    if (px < 0) {
                        px = 0;
                    } else if (px >= maxX) {
                        px = maxX;
                    }
                    if (py < 0) {
                        py = 0;
                    } else if (py >= maxY) {
                        py = maxY;
                    }
                    boolean matchEdge = isEdgeColor(bitmap.getPixel(px, py), edgeColor, tolerance);
                    if (matchEdge != inEdge) {
                        // keep the last point that didn't cross over the edge
                        break;
                    }
                    pt[0] = px;
                    pt[1] = py;
                }
            }
        }
        return ret;
    }

    private ArrayList<int[]> simplify(ArrayList<int[]> outline) {
        // Fewer than three points are returned unchanged.
        if (outline.size() < 3) {
            return outline;
        }
        ArrayList<int[]> simplified = new ArrayList<>();
        // simplify by eliminating cells between adjacent ones, except on the grid border
        int[] last = null;
        for (int i = 0; i < outline.size(); i += 1) {
            int[] curr = outline.get(i);
            if (i <= 0) {
                last = curr;
                simplified.add(last);
                continue;
            }
            int[] next = outline.get((i+1) % outline.size());
            // The first cell is always kept. A later cell is dropped when the following cell
            // already touches the last kept one, unless it lies on the grid border.
            if (isAdjacent(next, last) &&
                    !(curr[0] == 0 || curr[1] == 0 ||
                            curr[0] == grid.length-1 || curr[1] == grid[0].length-1)) {
                continue;
            }
            last = curr;
            simplified.add(last);
        }
        return simplified;
    }

    /**
     * from is the cell being expanded, center the previous contour cell, next the following one,
     * found the cells traced so far this pass. Returns matching unvisited neighbors of from, with
     * from inserted where needed to keep the chain connected; never empty.
     */
    private ArrayList<int[]> walkNeighbors(int[] from, int[] center, int[] next, ArrayList<int[]> found) {
        ArrayList<int[]> neighbors = new ArrayList<>();
        int[] pnt = new int[] {center[0] - from[0], center[1] - from[1]};
        // offsets of the eight neighbors, in circular order
        int[][] offsets = {
                { -1, -1 }, { -1, 0 }, { -1, 1 }, { 0, 1 },
                { 1, 1 }, { 1, 0 }, { 1, -1 }, { 0, -1 }
        };
        int[][] shifted = new int[offsets.length][2];
        int start = -1;
        // center must be one of the eight neighbors of from; otherwise start stays -1 and offsets[-1]
        // throws.
        for (int i = 0; i < offsets.length; i += 1) {
            if (Arrays.equals(pnt, offsets[i])) {
                start = i;
            }
        }
        // cycle through the matrix, starting at the direction of `pnt`
        for (int i = 0; i < offsets.length; i += 1, start+=1) {
            if (start >= offsets.length) {
                start = 0;
            }
            shifted[i] = offsets[start];
        }
        for (int[] row : shifted) {
            int x = from[0] + row[0];
            int y = from[1] + row[1];
            // An out-of-grid or visited cell ends a run that has started; before any match it is
            // just skipped.
            if (x < 0 || y < 0 || x >= grid.length || y >= grid[x].length || grid[x][y] != 0) {
                if (neighbors.size() > 0) {
                    int[] last = neighbors.get(neighbors.size() - 1);
                    if (isAdjacent(last, next)) {
                        return neighbors;
                    }
                    neighbors.add(from);
                    return neighbors;
                }
                continue;
            }
            // Sample the cell's center pixel, clamped to the bitmap; e.g. cell (3,4) with cellSize
            // 10 reads (35,45).
            int cx = cellSize * x + (cellSize/2);
            int cy = cellSize * y + (cellSize/2);
            cx = Math.min(cx, bitmap.getWidth() - 1);
            cy = Math.min(cy, bitmap.getHeight() - 1);
            int pix = bitmap.getPixel(cx, cy);
            boolean isEdgeColor = isEdgeColor(pix, edgeColor, tolerance);
            if (isEdgeColor) {
                grid[x][y] = 1;
            } else {
                grid[x][y] = 2;
            }
            if (isEdgeColor) {
                int[] pt = new int[]{x, y};
                // If the first new cell does not touch the last traced cell, insert from so the
                // chain stays connected.
                if (neighbors.size() == 0) {
                    if (!found.isEmpty()) {
                        int[] last = found.get(found.size() - 1);
                        if (!isAdjacent(last, pt)) {
                            neighbors.add(from);
                        }
                    }
                }
                neighbors.add(pt);
            } else if (neighbors.size() > 0) {
                int[] last = neighbors.get(neighbors.size() - 1);
                if (isAdjacent(last, next)) {
                    break;
                }
                neighbors.add(from);
                return neighbors;
            }
        }
        // Keeps from when nothing new matched, so the contour never loses a cell.
        if (neighbors.size() == 0) {
            neighbors.add(from);
        }
        return neighbors;
    }

    private ArrayList<int[]> connectContour(ArrayList<int[]> contour) {
        ArrayList<int[]> ret = new ArrayList<>();
        for (int i = 0; i < contour.size(); i += 1) {
            ArrayList<int[]> traced;
            int[] curr = contour.get(i);
            if (i == 0) {
                // The first cell takes the last as its predecessor; the last takes this pass's
                // first traced cell as its successor. Needs at least two cells.
                traced = walkNeighbors(curr, contour.get(contour.size() - 1), contour.get(i+1), ret);
            } else if (i == contour.size() - 1) {
                int[] tracedEnd = ret.get(0);
                traced = walkNeighbors(curr, contour.get(i-1), tracedEnd, ret);
            } else {
                traced = walkNeighbors(curr, contour.get(i-1), contour.get(i+1), ret);
            }
            ret.addAll(traced);
        }
        return ret;
    }

    private static boolean isEdgeColor(int pix, int edgeColor, int tolerance) {
        // Color 0 matches only when the start color is 0 too; otherwise 0 on either side never
        // matches. Other colors match when their distance is strictly below tolerance.
        if (pix == 0 && edgeColor == 0) {
            return true;
        }
        return pix != 0 && edgeColor != 0 &&
                ColorDistance.colorDistance(pix, edgeColor) < tolerance;
    }

    private static boolean isAdjacent(int[] fst, int[] snd) {
        // True only for the eight surrounding cells; a cell is not adjacent to itself.
        return Math.max(Math.abs(fst[0] - snd[0]), Math.abs(fst[1] - snd[1])) == 1;
    }

    /**
     * A basic listener that keeps track of the state of the outline job.
     */
    public interface OutlineListener {

        /**
         * Called on the UI thread with the outline in bitmap pixel coordinates.
         */
        void onOutline(final Path outline);

        /**
         * Called when tracing produced no path, unless the task was cancelled.
         */
        void onError();

        /**
         * Called before tracing starts, unless the task was already cancelled.
         */
        void onOutlineStart();
    }

}
