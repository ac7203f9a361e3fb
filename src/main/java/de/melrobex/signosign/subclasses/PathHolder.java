/*
 * Bundles a path with its own anti-aliased, round-jointed 4-pixel stroke paint in the given
 * colour, so each stroke keeps its style.
 */
package de.melrobex.signosign.subclasses;

import android.graphics.Paint;
import android.graphics.Path;

public class PathHolder {

  Path path = new Path();
  Paint paint;

  PathHolder(int color) {
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStrokeWidth(4f);
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

}
