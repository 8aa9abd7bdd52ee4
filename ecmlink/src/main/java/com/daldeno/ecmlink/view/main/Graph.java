package com.daldeno.ecmlink.view.main;

import com.daldeno.ecmlink.device.data.DisplayChainDesc;
import com.daldeno.ecmlink.device.data.DisplaySet;
import com.daldeno.ecmlink.device.data.TSDataPacket;
import com.daldeno.ecmlink.device.data.TimeNavModel;
import com.daldeno.ecmlink.device.data.TimeSelectionModel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Renders the graph for a specific data display set. The graph is
 * intended to work in tandem with the graph window preferences.
 */
public final class Graph extends JComponent
{
	private final DisplaySet displaySet;
	private final TimeSelectionModel timeSelModel;
	private final TimeNavModel timeNavModel;
	private final GraphView view;
	private final GraphViewPrefs viewPrefs;
	
	/** The total number of horizontal graphic pixels in the graphics panel */
	int pixelPanelWidth;
	
	/** The total number of vertical graphic pixels in the graphics panel */
	int pixelPanelHeight;
	
	/** The right-most X pixel */
	int pixelPanelRight;

	/** The bottom-most Y pixel */
	int pixelPanelBottom;
	
	/** The time represented by the horizontal center of the panel */
	double unitPanelCenter;
	
	/** The amount of time horizontally covered in the panel */
	double unitPanelWidth;
	
	/** The time represented by the left side of the horizontal panel */
	double unitPanelLeft;

	/** The amount of time that is rendered on a horizontal pixel */
	double unitsPerPixelX;
	
	/** The maximum time that there is data stored in the display set */
	double unitMaxValue;
	
	/** The left-most position where graph data is rendered */
	int pixelGraphLeft;

	/** The graph width in pixels */
	int pixelGraphWidth;
	
	/** The right-most position where graph data is rendered */
	int pixelGraphRight;
	
	/** The left side of the graph time in monotonic time units */
	double unitGraphLeft;

	/** The total graph width in monotonic time units */
	double unitGraphWidth;
		
	static final float[] oneByOneDashArray = { 2.0f, 2.0f };
	
	Graph(GraphView view)
	{
		this.view = view;
		this.viewPrefs = view.getViewPrefs();
		this.displaySet = view.getDisplaySet();
		this.timeSelModel = view.getSelectionModel();
		this.timeNavModel = view.getNavModel();
	}
	
	/**
	 * Clamps the pixel value to the bounds of the graphing area.
	 * 
	 * @param pixelPos
	 *            The pixel position to clamp to the graph bounds
	 * 
	 * @return The clamped value
	 */
	final int clipXToGraphBounds(int pixelPos)
	{
		// Positions are kept within the inclusive range from pixelGraphLeft to pixelGraphRight set
		// by the last paint.
		if (pixelPos < pixelGraphLeft)
			return pixelGraphLeft;
		else if (pixelPos > pixelGraphRight)
			return pixelGraphRight;
		else
			return pixelPos;
	}

	/**
	 * Returns whether or not the X position is contained within the graph
	 * area.
	 * 
	 * @param pixelPos
	 *            The pixel position to check
	 * 
	 * @return true if the pixel position is within the graph bounds, false otherwise
	 */
	final boolean isXInGraphBounds(int pixelPos)
	{
		return (pixelPos >= pixelGraphLeft) && (pixelPos <= pixelGraphRight);
	}
	
	/**
	 * Converts the coordinates of the given pixel location to temporal data
	 * values.
	 * 
	 * @param pixelPos The X pixel position 
	 * 
	 * @return The transformed pixel X position in sample time 
	 */
	final double convertXToTime(int pixelPos)
	{
		// This is the inverse of the packet X mapping in renderGraph. pixelGraphLeft corresponds
		// to unitGraphLeft.
		return unitGraphLeft + unitsPerPixelX * (pixelPos - pixelGraphLeft);
	}

	/**
	 * Converts an X pixel difference into sample time difference units
	 * 
	 * @param pixelDiff The X pixel diff
	 * 
	 * @return The transformed pixel X difference in sample time units
	 */
	final double convertXDiffToTime(int pixelDiff)
	{
		return unitsPerPixelX * pixelDiff;
	}

	/**
	 * Converts the coordinates of the given temporal value to graphical pixel
	 * locations.
	 * 
	 * @param time The temporal data value to transform into an X pixel position
	 * 
	 * @return The transformed X pixel position 
	 */
	final int convertTimeToX(double time)
	{
		// This is measured from the panel's left edge, unlike convertXToTime, which is measured
		// from the graph's left edge.
		return (int)Math.round((time - unitPanelLeft) / unitsPerPixelX);
	}
	
	@Override
	protected final synchronized void paintComponent(Graphics graphics)
	{
		// This draws on a copy, so stroke, clip, font and color changes never reach the caller's
		// Graphics. The finally block disposes of the copy even if rendering throws.
		final Graphics2D g = (Graphics2D)graphics.create();

		try
		{
			// Holding the display set lock keeps the packet list and the max time consistent for
			// the whole render.
			synchronized (displaySet)
			{
				renderGraph(g);
			}
		}
		finally
		{
			if (g != null)
			{
				g.dispose();
			}
		}
	}
	
	private final void renderGraph(Graphics2D g)
	{
		final List displayPackets = displaySet.getDisplayPackets();
		final Dimension compSize = getSize();
		final int pixelPanelWidth = compSize.width;
		final int pixelPanelHeight = compSize.height;
		final int pixelPanelRight = pixelPanelWidth - 1;
		final int pixelPanelBottom = pixelPanelHeight - 1;
		final double unitPanelCenter = timeNavModel.getCenterTime();
		final double unitPanelWidth = timeNavModel.getWidthTime();
		final double unitPanelLeft = unitPanelCenter - unitPanelWidth / 2.0;
		final double unitMaxValue = displaySet.getDisplayPacketMaxTime();
		
		int pixelGraphLeft = 0;
		double unitGraphLeft = unitPanelLeft;
		double unitGraphWidth = unitPanelWidth;
		int pixelGraphWidth;
		
		if (unitGraphLeft < 0.0)
		{
			final double remTime = unitGraphLeft * -1.0;

			unitGraphWidth -= remTime;
			// When the view starts before time zero, the empty lead-in is scaled to pixels and the
			// graph is pushed right by that amount. For example, a left edge of -2.5 in a 10-unit,
			// 800-pixel panel gives 2.5 * 800 / 10 = 200 pixels.
			pixelGraphLeft = (int)(((remTime * pixelPanelWidth) / unitPanelWidth) + 0.5);
			unitGraphLeft = 0.0;
		}
		
		// The graph is cut off at the newest stored sample, so no line is drawn past the data.
		if (unitGraphLeft + unitGraphWidth > unitMaxValue)
		{
			unitGraphWidth = unitMaxValue - unitGraphLeft;
		}
		
		// The graph width uses the same units-to-pixels scale as the panel, rounded to the nearest
		// pixel.
		pixelGraphWidth = (int)(((unitGraphWidth * pixelPanelWidth) / unitPanelWidth) + 0.5);
		
		// The last graph pixel lies at pixelGraphWidth - 1
		final int pixelGraphRight = pixelGraphLeft + pixelGraphWidth - 1;
		// Dividing by pixelGraphWidth - 1 maps the first graph pixel to unitGraphLeft and the last
		// to unitGraphLeft + unitGraphWidth. For example, 2.0 time units over 5 pixels gives 0.5
		// units per pixel.
		final double unitsPerPixelX = unitGraphWidth / (pixelGraphWidth - 1);
		
		// The locals are copied to fields only after all are computed. The conversion and bounds
		// helpers read these fields, so they reflect the most recent paint.
		this.pixelPanelWidth = pixelPanelWidth;
		this.pixelPanelHeight = pixelPanelHeight;
		this.pixelPanelRight = pixelPanelRight;
		this.pixelPanelBottom = pixelPanelBottom;
		this.unitPanelCenter = unitPanelCenter;
		this.unitPanelWidth = unitPanelWidth;
		this.unitPanelLeft = unitPanelLeft;
		this.unitsPerPixelX = unitsPerPixelX;
		this.unitMaxValue = unitMaxValue;
		this.pixelGraphLeft = pixelGraphLeft;
		this.pixelGraphWidth = pixelGraphWidth;
		this.pixelGraphRight = pixelGraphRight;
		this.unitGraphLeft = unitGraphLeft;
		this.unitGraphWidth = unitGraphWidth;
		
		// Clear the area
		g.setColor(viewPrefs.getGraphBackgroundColor());
		g.fillRect(0, 0, pixelPanelWidth, pixelPanelHeight);
		g.setColor(getForeground());
		
		final DisplayChainDesc[] descs = view.getDescs();
		
		// if less than two points or time length is zero, no line
		if ((displayPackets.size() < 2) || (unitMaxValue == 0.0))
		{
			drawTextNotice(g, pixelPanelWidth, pixelPanelHeight, "NO DATA");
			return;
		}

		// If there aren't any descs to draw, just write a notice
		if (descs.length == 0)
		{
			drawTextNotice(g, pixelPanelWidth, pixelPanelHeight, "NO DISPLAY VALUES");
			return;
		}

		// Clip graphing operations to within the graph bounds
		final Shape oldClip = g.getClip();

		// Set the graphing clip area (lines and selection rectangle)
		g.setClip(pixelGraphLeft, 0, pixelGraphWidth, pixelPanelHeight);
		
		final int numDisplayPackets = displayPackets.size();
		// The range is widened to the packets just outside each edge, so lines run to the clip
		// boundary instead of stopping at the last visible sample.
		final int firstPacket = displaySet.getPreviousPacketIndex(unitGraphLeft);
		final int preLastPacket = displaySet.getNextPacketIndex(unitGraphLeft + unitGraphWidth);
		// The next-packet lookup may return one past the end of the list. Here it is clamped to
		// the last valid index.
		final int lastPacket = preLastPacket >= numDisplayPackets ? (numDisplayPackets - 1) : preLastPacket;
		final int viewSize = lastPacket - firstPacket + 1;
		
		if (viewSize < 0)
		{
			Logger.getLogger(this.getClass().getName()).warning(
				"Graph invalid state, " + firstPacket + "-" + lastPacket);
			
			return;
		}
		
		// NOTE:
		// Points falling on the same pixel, or continuing a flat line, are
		// merged to keep the polyline as short as possible.
		final int[] xPoints = new int[viewSize];
		final int[] yPoints = new int[viewSize];

		// Vertical margin of 3 pixels above and below the plotted lines
		final int pixelGraphTop = 3;
		final int pixelGraphBottom = pixelPanelBottom - 3;
		// The plot spans rows 3 through pixelPanelBottom - 3 inclusive, hence the +1.
		final float valRange = (float)(pixelGraphBottom - pixelGraphTop + 1);
		final int numDescs = descs.length;

		for (int i = 0; i < numDescs; i++)
		{
			int nextPoint = 0;
			final DisplayChainDesc desc = descs[i];
		
			// If this desc isn't enabled for display, don't draw it
			if (!desc.isDisplayable() || !viewPrefs.getShowInGraph(desc))
			{
				continue;
			}
			
			final float minVal = desc.getMin();
			final float maxVal = desc.getMax();
			// deltaY is value units per pixel row. For example, a range of 0 to 100 over 100 rows
			// gives 1.0.
			final float deltaY = (maxVal - minVal) / valRange;
			
			// These sentinels ensure the first packet never matches a previous X or a flat line,
			// so it is always stored as a new point.
			int lastX = Integer.MIN_VALUE;
			int lastY = Integer.MIN_VALUE;
			int prevY = Integer.MAX_VALUE;
			int hasSec = 0;
			int secY1 = Integer.MAX_VALUE;
			int secY2 = Integer.MIN_VALUE;
			int secYLast = Integer.MIN_VALUE;

			for (int curPacket = firstPacket; curPacket <= lastPacket; curPacket++)
			{
				final TSDataPacket dp = (TSDataPacket)displayPackets.get(curPacket);
				
				// Clamp the value to the desc min/max so the shape won't be off-screen
				final float newValue = Math.min(maxVal, Math.max(minVal, dp.data[i]));
				final int newX = pixelGraphLeft + 
					(int)(((dp.timestampMicros - unitGraphLeft) / unitsPerPixelX) + 0.5);
				// Screen Y grows downward, so higher values are subtracted from the bottom row.
				final int newY = pixelGraphBottom - (int)((newValue - minVal) / deltaY + 0.5f);
				final int clippedNewY;
				
				// Clipping which occurs on a coarse level to avoid massive polyshape heights
				if (newY < pixelGraphTop)
				{
					clippedNewY = pixelGraphTop;
				}
				else if (newY > pixelPanelBottom)
				{
					clippedNewY = pixelPanelBottom;
				}
				else
				{
					clippedNewY = newY;
				}

				// Draw a data value
				if (newX == lastX)
				{
					if (hasSec == 0)
					{
						hasSec = 1;
						// This is only reached after at least one point was stored, because lastX
						// starts at Integer.MIN_VALUE.
						secY1 = Math.min(yPoints[nextPoint - 1], clippedNewY);
						secY2 = Math.max(yPoints[nextPoint - 1], clippedNewY);
					}
					else
					{
						secY1 = Math.min(secY1, clippedNewY);
						secY2 = Math.max(secY2, clippedNewY);
					}

					secYLast = clippedNewY;
				}
				else
				{
					// When leaving a multi-sample column, only the extra extremes not yet stored
					// are emitted, in draw order.
					if (hasSec != 0)
					{
						hasSec = 0;

						if (secY1 != secY2)
						{
							// The first point on this pixel is the low one, add the high one
							if (yPoints[nextPoint - 1] == secY1)
							{
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secY2;

								// Add the last point unless it equals the high one
								if (secYLast != secY2)
								{
									xPoints[nextPoint] = lastX;
									yPoints[nextPoint++] = secYLast;
								}
							}
							else if (yPoints[nextPoint - 1] == secY2)
							{
								// The first point on this pixel is the high one, add the low one
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secY1;

								// Add the last point unless it equals the low one
								if (secYLast != secY1)
								{
									xPoints[nextPoint] = lastX;
									yPoints[nextPoint++] = secYLast;
								}
							}
							else if (secYLast == secY1)
							{
								// If the points go from up to down to up,
								// add the up point first, then add the down point
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secY2;
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secY1;
							}
							else if (secYLast == secY2)
							{
								// If the points go from down to up to down,
								// add the down point first, then add the up point
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secY1;
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secY2;
							}
							else
							{
								// The points go up/down/last, where last is never up and never down,
								// add each point individually
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secY1;
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secY2;
								xPoints[nextPoint] = lastX;
								yPoints[nextPoint++] = secYLast;
							}
						}

						// Resume flat-line tracking from the points just stored
						if (nextPoint > 1)
						{
							lastY = yPoints[nextPoint - 1];
							prevY = yPoints[nextPoint - 2];
						}
						else
						{
							prevY = Integer.MIN_VALUE;
							lastY = Integer.MIN_VALUE;
						}
					}

					lastX = newX;

					// If this is a straight line, just update x and continue
					if ((lastY == clippedNewY) && (lastY == prevY))
					{
						xPoints[nextPoint - 1] = newX;
					}
					else
					{
						prevY = lastY;
						lastY = clippedNewY;
						xPoints[nextPoint] = newX;
						yPoints[nextPoint++] = clippedNewY;
					}
				}
			}

			// A single point cannot form a polyline.
			if (nextPoint > 1)
			{
				// Draw the visible plot points
				g.setColor(viewPrefs.getLineColor(desc));

				final Stroke oldStroke = g.getStroke();
				// The stroke is restored after each line so per-line thickness and dashing do not
				// carry over.
				g.setStroke(GraphLineBox.createLineStroke(
					viewPrefs.getThickLine(desc), viewPrefs.getDashedLine(desc)));
				g.drawPolyline(xPoints, yPoints, nextPoint);
				g.setStroke(oldStroke);
			}
		}

		// If there is a selection, render it
		if (timeSelModel.isSelectionActive())
		{
			if (timeSelModel.isMomentSelection())
			{
				g.setColor(Color.white);
				
				// This uses the same time-to-pixel mapping as the data points.
				final int theTimeX = pixelGraphLeft + 
					(int)(((timeSelModel.getAnchorTime() - unitGraphLeft) / unitsPerPixelX) + 0.5);
				
				g.drawLine(theTimeX, 0, theTimeX, pixelPanelBottom); 
			}
			else
			{
				// Selection bar region
				// NOTE: The +1 for the side and height of rect is for the stroke not covering all pixels
				final double unitTime0 = timeSelModel.getAnchorTime();
				final double unitTime1 = timeSelModel.getExtentTime();
				int pixelTime0 = pixelGraphLeft + 
					(int)(((unitTime0 - unitGraphLeft) / unitsPerPixelX) + 0.5);
				int pixelTime1 = pixelGraphLeft + 
					(int)(((unitTime1 - unitGraphLeft) / unitsPerPixelX) + 0.5);

				// A selection lying entirely left or right of the graph is not drawn.
				if ((pixelTime0 < pixelGraphLeft) && (pixelTime1 < pixelGraphLeft))
				{
					// Do nothing
				}
				else if ((pixelTime0 > pixelGraphRight) && (pixelTime1 > pixelGraphRight))
				{
					// Do nothing
				}
				else
				{
					// Swap times in case the start and end times are backward
					if (pixelTime1 < pixelTime0)
					{
						final int temp = pixelTime0;
						pixelTime0 = pixelTime1;
						pixelTime1 = temp;
					}

					g.setColor(viewPrefs.getSelectColor());
					// The fill width is inclusive of both end pixels. The outline is one pixel
					// smaller because drawRect already covers its right and bottom edges.
					g.fillRect(pixelTime0, 0, pixelTime1 - pixelTime0 + 1, pixelPanelHeight);
					g.setColor(viewPrefs.getSelectColor().brighter());
					g.drawRect(pixelTime0, 0, pixelTime1 - pixelTime0, pixelPanelHeight - 1);
				}
			}
		}

		// The clip is restored before the hatched areas are drawn, because they lie outside the
		// graph bounds.
		g.setClip(oldClip);

		// The hatched area marks panel space before time zero. Its border is doubled on the edge
		// next to the graph.
		if (pixelGraphLeft > 0)
		{
			drawHashArea(g, 0, 0, pixelGraphLeft, pixelPanelHeight, false);
			
			final int right = pixelGraphLeft - 1;
			final int bottom = pixelPanelHeight - 1;
			
			g.setColor(viewPrefs.getHashMarkColor().brighter());
			
			g.drawLine(0, 0, right, 0);
			g.drawLine(right, 0, right, bottom);
			g.drawLine(right - 1, 0, right - 1, bottom);
			g.drawLine(right, bottom, 0, bottom);
		}

		// The hatched area marks panel space after the newest sample.
		if (pixelGraphRight < pixelPanelRight)
		{
			drawHashArea(
				g, pixelGraphRight + 1, 0, pixelPanelRight - pixelGraphRight, pixelPanelHeight, true);
			
			final int left = pixelGraphRight + 1;
			final int right = pixelPanelWidth - 1;
			final int bottom = pixelPanelHeight - 1;

			g.setColor(viewPrefs.getHashMarkColor().brighter());
			
			g.drawLine(left, 0, left, bottom);
			g.drawLine(left + 1, 0, left + 1, bottom);
			g.drawLine(left, bottom, right, bottom);
			g.drawLine(right, bottom, right, 0);
		}

		// Draw dashed line on the center of screen if there isn't a selection active
		if (!timeSelModel.isSelectionActive())
		{
			final BasicStroke dashedStroke = new BasicStroke(
				1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 5f, oneByOneDashArray, 0f);
			final Stroke oldStroke = g.getStroke();
		
			g.setStroke(dashedStroke);
			g.setColor(viewPrefs.getHashMarkColor().brighter());
			
			int centerX = pixelPanelRight / 2;
			
			// The center marker is never drawn inside the pre-zero hatched area.
			if (centerX < pixelGraphLeft) centerX = pixelGraphLeft;
			
			g.drawLine(centerX, 0, centerX, pixelPanelBottom);			
			g.setStroke(oldStroke);
		}
	}
		
	static final boolean isInBounds(double theVal, double lowerBound, double theRange)
	{
		// The range is half-open, so a value equal to lowerBound + theRange is outside.
		return (theVal >= lowerBound) && (theVal < (lowerBound + theRange));
	}
	
	private final void drawHashArea(Graphics2D g, int x, int y, int width, int height, boolean flip)
	{
		final Color oldColor = g.getColor();
		
		g.setColor(viewPrefs.getHashMarkColor());
		
		final int x1 = x + width - 1;
		final int y1 = y + height - 1;
		final Shape oldClip = g.getClip();
		
		g.setClip(x, y, width, height);

		// Diagonal hash lines, cut to the area by the clip
		final int hashAdj = y1;

		if (!flip)
		{
			// Starting one height to the left lets the diagonals cover the corners. The clip trims
			// the overhang, and lines repeat every 8 pixels.
			for (int curX = x - hashAdj; curX < x1; curX += 8)
			{
				g.drawLine(curX, 0, curX + hashAdj, y1);
				g.drawLine(curX, y1, curX + hashAdj, 0);
			}
		}
		else
		{
			// This mirrors the left-hand hatching, stepping leftward from one height past the
			// right edge.
			for (int curX = x1 + hashAdj; curX > x; curX -= 8)
			{
				g.drawLine(curX, 0, curX - hashAdj, y1);
				g.drawLine(curX, y1, curX - hashAdj, 0);
			}
		}

		g.setClip(oldClip);
		g.setColor(oldColor);
	}
	
	private final void drawTextNotice(Graphics2D g, int width, int height, String message)
	{
		final Color oldColor = g.getColor();
		
		// transparent gray
		g.setColor(new Color(0.5f, 0.5f, 0.5f, 0.3f));
		
		final Font oldFont = g.getFont();
		// The font size is a tenth of the panel width. For example, 800 pixels gives an 80-point
		// font.
		final Font newFont = oldFont.deriveFont(width / 10f).deriveFont(Font.BOLD);
		
		g.setFont(newFont);

		final FontMetrics metrics = g.getFontMetrics(newFont);
		final Rectangle2D rect = metrics.getStringBounds(message, g);

		// The string is centered using its bounds, and the ascent moves the baseline down to the
		// text's top edge.
		g.drawString(message, (width - (int)rect.getWidth()) / 2, 
			(height - (int)rect.getHeight()) / 2 + metrics.getAscent());

		g.setFont(oldFont);
		g.setColor(oldColor);
	}
}
