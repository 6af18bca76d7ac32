/*
 * Shows a bitmap with the project's marks over it. Outside editing, touches pan, pinch-zoom and
 * double-tap-zoom the view; in editing mode, single-finger touches select, move, rotate, resize,
 * erase, crop or draw marks. Mark coordinates use the image width as the unit on both axes, so the
 * bottom-right corner is (1, height/width); point() and screenPoint() convert to and from screen
 * pixels through a matrix rebuilt from the viewport and rotation. An edit snapshots the project on
 * down, rebuilds it on each move and reports it through onCommit on up only if it changed; a
 * second finger or a cancel reverts to the snapshot.
 */
package com.torrotix.android.references

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class ReferenceCanvasView(context: Context) : View(context) {
    /**
     * Refits only when a different bitmap is assigned, but always redraws.
     */
    var image: Bitmap? = null
        set(value) { if (field != value) { field = value; fit() }; invalidate() }
    var project: ReferenceProject = ReferenceProject()
        set(value) { field = value; invalidate() }
    var tool: ReferenceTool = ReferenceTool.SELECT
    var shape: MarkKind = MarkKind.ARROW
    var color: Int = Color.BLUE
    var lineWidth = 0.004f
    var selectedId: String? = null; set(value) { field = value; invalidate() }
    /**
     * Degrees turned about the viewport center; when rotation % 180 is not zero, the view width is
     * fitted to the bitmap's height instead of its width.
     */
    var rotation = 0
        set(value) { field = value; invalidate() }
    var editing = false
    var onCommit: (ReferenceProject) -> Unit = {}
    var onSelection: (String?) -> Unit = {}
    var onText: (RefPoint, String?) -> Unit = { _, _ -> }
    var onViewport: (ReferenceViewport) -> Unit = {}
    var onGesture: (Boolean) -> Unit = {}
    var onLimit: () -> Unit = {}
    /**
     * True from an accepted single-finger edit down until up, cancel or a second finger.
     */
    var gestureActive = false
        private set
    /**
     * Once fit or restoreViewport has run, onSizeChanged no longer refits over the current
     * viewport.
     */
    private var viewport = ReferenceViewport()
    private var viewportReady = false
    private val matrix = Matrix(); private val inverse = Matrix()
    /**
     * snapshot is the project as it stood at the current gesture's down, the base that moves are
     * applied to.
     */
    private var previousScreen = PointF(); private var snapshot = ReferenceProject()
    /**
     * action is one of "rotate", "resize", "move", "erase", "text", "crop", "draw", "limit" or
     * empty, fixed at down.
     */
    private var start: RefPoint? = null; private var action = ""
    /**
     * Captured at down from the selected mark; rotate and resize compare the current finger
     * against these.
     */
    private var initialAngle = 0f; private var initialDistance = 1f
    /**
     * suppress keeps single-finger editing off from a second finger until up or cancel; navigating
     * means previousScreen is a valid pan reference.
     */
    private var navigating = false; private var suppress = false
    /**
     * Raw pen stroke kept after regularize replaced it, so a further move continues the raw stroke
     * instead of the recognized shape.
     */
    private var freehand: ReferenceMark? = null
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Zoom about the focus: the image point under the fingers is found before and after
            // the zoom change, and the center shifts by the difference so that point stays put.
            val before = point(detector.focusX, detector.focusY)
            viewport = viewport.copy(zoom = (viewport.zoom * detector.scaleFactor).coerceIn(0.25f, 6f))
            updateMatrix(); val after = point(detector.focusX, detector.focusY)
            viewport = viewport.copy(centerX = viewport.centerX + before.x - after.x, centerY = viewport.centerY + before.y - after.y)
            publishViewport(); return true
        }
    })
    private val taps = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Outside editing: zoom above 1.1 refits; otherwise jumps to zoom 2 around the same
            // center.
            if (!editing) if (viewport.zoom > 1.1f) fit() else { viewport = viewport.copy(zoom = 2f); publishViewport() }
            return true
        }
    })
    /**
     * 24 dp as image-width units: e.g. density 2 and imageScale 500 give 48 / 500 = 0.096; the max
     * guards against a zero scale.
     */
    private val touchSize get() = 24f * resources.displayMetrics.density / max(0.0001f, imageScale())

    fun fit() {
        val ratio = image?.let { it.height.toFloat() / it.width } ?: 1f
        // centerY is half the image height in width units (a 1000×1500 bitmap gives 0.75); the
        // page is kept and the other fields take ReferenceViewport defaults.
        viewport = ReferenceViewport(centerY = ratio / 2, page = viewport.page); viewportReady = true; publishViewport()
    }
    /**
     * Unlike fit, this does not call onViewport.
     */
    fun restoreViewport(value: ReferenceViewport) { viewport = value; viewportReady = true; invalidate() }
    fun snapshotViewport() = viewport
    private fun publishViewport() { onViewport(viewport); invalidate() }
    private fun imageScale(): Float {
        val bitmap = image ?: return 1f
        // Screen pixels per image-width unit: e.g. a 1080 px view, an unrotated 2000 px wide
        // bitmap and zoom 1 give 1080 / 2000 × 1 × 2000 = 1080.
        return width.toFloat() / (if (rotation % 180 == 0) bitmap.width else bitmap.height) * viewport.zoom * bitmap.width
    }
    private fun updateMatrix() {
        val bitmap = image ?: return; val scale = width.toFloat() / (if (rotation % 180 == 0) bitmap.width else bitmap.height) * viewport.zoom
        // Order matters: the viewport center (width units times bitmap width gives pixels) moves
        // to the origin, then the image is rotated, scaled, and moved to the view center; inverse
        // maps screen back to bitmap pixels.
        matrix.reset(); matrix.postTranslate(-viewport.centerX * bitmap.width, -viewport.centerY * bitmap.width)
        matrix.postRotate(rotation.toFloat()); matrix.postScale(scale, scale); matrix.postTranslate(width / 2f, height / 2f)
        matrix.invert(inverse)
    }
    /**
     * Both coordinates are multiplied by the bitmap width because RefPoint uses width units on
     * both axes.
     */
    fun screenPoint(p: RefPoint): PointF { updateMatrix(); val w = image?.width ?: 1; val v = floatArrayOf(p.x*w,p.y*w); matrix.mapPoints(v); return PointF(v[0], v[1]) }
    private fun point(x: Float, y: Float): RefPoint { updateMatrix(); val v = floatArrayOf(x,y); inverse.mapPoints(v); val w = image?.width ?: 1; return RefPoint(v[0]/w, v[1]/w) }
    /**
     * Placed 1.6 touch sizes above the unrotated bounds, clamped at 0, and not turned with the
     * mark.
     */
    private fun rotateHandle(mark: ReferenceMark): RefPoint { val b=mark.bounds; return RefPoint(b.center.x, (b.top-touchSize*1.6f).coerceAtLeast(0f)) }
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { if (!viewportReady) fit() }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); canvas.save(); canvas.clipRect(0,0,width,height); canvas.drawColor(Color.rgb(235,235,240))
        val bitmap=image ?: run{canvas.restore();return}; updateMatrix(); canvas.save(); canvas.concat(matrix)
        // After the renderer draws in bitmap pixels, scaling by the width lets overlays be drawn
        // in width units.
        ReferenceRenderer.draw(canvas,bitmap,project); canvas.scale(bitmap.width.toFloat(),bitmap.width.toFloat())
        if(editing){
            // Dividing the stroke by imageScale keeps it about 2 px on screen; with no crop set,
            // the frame covers the whole image.
            if(tool==ReferenceTool.CROP){val crop=project.crop?:RefRect(0f,0f,1f,bitmap.height.toFloat()/bitmap.width);val paint=Paint().apply{color=Color.DKGRAY;style=Paint.Style.STROKE;strokeWidth=2f/max(imageScale(),1f)};canvas.drawRect(crop.left,crop.top,crop.right,crop.bottom,paint);listOf(RefPoint(crop.left,crop.top),RefPoint(crop.right,crop.top),RefPoint(crop.right,crop.bottom),RefPoint(crop.left,crop.bottom)).forEach{canvas.drawCircle(it.x,it.y,touchSize*.35f,paint)}}
            // The box and resize handle rotate with the mark, while the rotate handle and angle
            // label stay upright; the label is drawn after scaling back to pixels so its size
            // works out near 12 dp on screen.
            project.marks.firstOrNull{it.id==selectedId}?.let{mark->val b=mark.bounds;val paint=Paint(Paint.ANTI_ALIAS_FLAG).apply{color=Color.rgb(0,122,255);style=Paint.Style.STROKE;strokeWidth=2f/max(imageScale(),1f)};canvas.save();canvas.rotate(mark.rotation,b.center.x,b.center.y);canvas.drawRect(b.left,b.top,b.right,b.bottom,paint);canvas.drawCircle(b.right,b.bottom,touchSize*.35f,paint);canvas.restore();val h=rotateHandle(mark);canvas.drawLine(b.center.x,b.top,h.x,h.y,paint);canvas.drawCircle(h.x,h.y,touchSize*.4f,paint);canvas.save();canvas.scale(1f/bitmap.width,1f/bitmap.width);paint.style=Paint.Style.FILL;paint.textSize=12f*resources.displayMetrics.density*bitmap.width/max(imageScale(),1f);canvas.drawText("${mark.rotation.roundToInt()}°",(h.x+touchSize*.5f)*bitmap.width,h.y*bitmap.width,paint);canvas.restore()}
        }
        canvas.restore(); canvas.restore()
    }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (image == null) return false
        // Keeps a scrolling parent from taking the gesture away.
        parent?.requestDisallowInterceptTouchEvent(true)
        // A second finger drops any edit in progress, restores the snapshot and switches to
        // navigation, anchoring the pan at the fingers' centroid so the first move does not jump.
        if(event.actionMasked==MotionEvent.ACTION_POINTER_DOWN&&event.pointerCount>=2){removeCallbacks(regularize);freehand=null;if(gestureActive)project=snapshot;start=null;action="";suppress=true;navigating=true;gestureActive=false;onGesture(false);previousScreen=PointF(List(event.pointerCount){event.getX(it).toDouble()}.sum().toFloat()/event.pointerCount,List(event.pointerCount){event.getY(it).toDouble()}.sum().toFloat()/event.pointerCount)}
        scaleDetector.onTouchEvent(event); if(!editing)taps.onTouchEvent(event)
        if(event.pointerCount<2&&!suppress&&editing){
            val p=point(event.x,event.y)
            // A down outside the image with nothing selected is consumed without starting a
            // gesture; hit is the last mark in the list that contains the point.
            when(event.actionMasked){MotionEvent.ACTION_DOWN->{if(!RefRect(0f,0f,1f,image!!.height.toFloat()/image!!.width).contains(p)&&selectedId==null)return true; snapshot=project;freehand=null;start=p;gestureActive=true;onGesture(true);val selected=project.marks.firstOrNull{it.id==selectedId};val hit=project.marks.lastOrNull{it.contains(p,touchSize*.5f)}
                // Handles win over the tool: rotate handle first, then the resize corner tested in
                // the mark's unrotated frame. Drawing stops at 500 marks, calls onLimit and sets
                // "limit", which edits nothing; an unmatched tool clears the selection.
                action=when{selected!=null&&hypot(p.x-rotateHandle(selected).x,p.y-rotateHandle(selected).y)<touchSize->"rotate";selected!=null&&hypot(selected.unrotate(p).x-selected.bounds.right,selected.unrotate(p).y-selected.bounds.bottom)<touchSize->"resize";tool==ReferenceTool.SELECT&&hit!=null->{selectedId=hit.id;onSelection(hit.id);"move"};tool==ReferenceTool.ERASER->"erase";tool==ReferenceTool.TEXT->{onText(p,hit?.takeIf{it.kind==MarkKind.TEXT}?.id);"text"};tool==ReferenceTool.CROP->"crop";tool==ReferenceTool.PEN||tool==ReferenceTool.SHAPE->if(project.marks.size<500)"draw" else{onLimit();"limit"};else->{selectedId=null;onSelection(null);""}}
                // The distance floor of .001 keeps resize from dividing by zero.
                if(selected!=null){initialAngle=atan2(p.y-selected.bounds.center.y,p.x-selected.bounds.center.x);initialDistance=max(.001f,hypot(selected.unrotate(p).x-selected.bounds.left,selected.unrotate(p).y-selected.bounds.top))}
                // Cropping anchors at the corner opposite the grabbed handle
                if(action=="crop"){val crop=snapshot.crop?:RefRect(0f,0f,1f,image!!.height.toFloat()/image!!.width);val corners=listOf(RefPoint(crop.left,crop.top),RefPoint(crop.right,crop.top),RefPoint(crop.right,crop.bottom),RefPoint(crop.left,crop.bottom));val handleIndex=corners.indexOfFirst{hypot(p.x-it.x,p.y-it.y)<touchSize};if(handleIndex>=0)start=corners[(handleIndex+2)%4]else{start=null;action=""}}
                // A new mark starts as two copies of the down point; recognition runs if the
                // finger rests for 650 ms.
                if(action=="draw")project=project.copy(marks=project.marks+ReferenceMark(kind=if(tool==ReferenceTool.PEN)MarkKind.PEN else shape,points=listOf(p,p),color=color,width=lineWidth));if(action=="draw")postDelayed(regularize,650)
                if(action=="erase"&&hit!=null)project=project.copy(marks=project.marks.filter{it.id!=hit.id})}
            // Each move reschedules recognition inside updateEdit.
            MotionEvent.ACTION_MOVE->updateEdit(p)
            // Up applies the final point once more, skipping pen drawing so the last recorded
            // point stands.
            MotionEvent.ACTION_UP->{if(action in setOf("move","resize","rotate","crop")||action=="draw"&&tool==ReferenceTool.SHAPE)updateEdit(p,false)
                removeCallbacks(regularize); if(project!=snapshot)onCommit(project); start=null;action="";gestureActive=false;onGesture(false);performClick()}
            // Cancel drops the edit and restores the snapshot.
            MotionEvent.ACTION_CANCEL->{removeCallbacks(regularize);if(gestureActive)project=snapshot;start=null;action="";gestureActive=false;onGesture(false)}
            }
            invalidate(); return true
        }
        // Navigation path: any multi-finger move, or any move outside editing.
        if(event.actionMasked==MotionEvent.ACTION_MOVE&&(event.pointerCount>=2||!editing)){
            val center=PointF(List(event.pointerCount){event.getX(it).toDouble()}.sum().toFloat()/event.pointerCount,List(event.pointerCount){event.getY(it).toDouble()}.sum().toFloat()/event.pointerCount)
            // The first move after navigating turns on only records the centroid.
            if(navigating){val before=point(previousScreen.x,previousScreen.y);val after=point(center.x,center.y);viewport=viewport.copy(centerX=viewport.centerX+before.x-after.x,centerY=viewport.centerY+before.y-after.y);publishViewport()}
            previousScreen=center;navigating=true
        }
        if(event.actionMasked==MotionEvent.ACTION_DOWN){snapshot=project;previousScreen=PointF(event.x,event.y);navigating=true}
        if(event.actionMasked==MotionEvent.ACTION_UP||event.actionMasked==MotionEvent.ACTION_CANCEL){suppress=false;navigating=false}
        // Turning navigating off makes the next move re-anchor on the new centroid instead of
        // jumping.
        if(event.actionMasked==MotionEvent.ACTION_POINTER_UP)navigating=false
        invalidate(); return true
    }
    override fun performClick(): Boolean { super.performClick(); return true }
    // Replaces the freshly drawn pen stroke with its recognized shape after a pause
    private val regularize = Runnable { if (!suppress && action == "draw" && tool == ReferenceTool.PEN) { val mark = project.marks.lastOrNull() ?: return@Runnable; freehand = mark; project = project.copy(marks = project.marks.dropLast(1) + ReferenceGeometry.regularize(mark)) } }
    /**
     * Move, rotate, resize and crop rebuild from snapshot so repeated moves do not compound; erase
     * and draw build on the current project.
     */
    private fun updateEdit(p: RefPoint, scheduleRecognition: Boolean = true) {
        val start = start ?: return; removeCallbacks(regularize); val selected = snapshot.marks.firstOrNull { it.id == selectedId }
        // Rotate adds the finger's angle change to the stored rotation (10° plus a quarter turn
        // gives 100° before snapping). Resize scales by current over initial corner distance (0.2
        // / 0.1 = 2), held within 0.05 to 20. Crop spans the anchor and finger, clamped to the
        // image. Pen keeps the last 20,000 points; shape uses start and shapeEnd.
        when(action){"move"->selected?.let{mark->project=snapshot.copy(marks=snapshot.marks.map{if(it.id==mark.id)it.moved(p.x-start.x,p.y-start.y)else it})}
            "rotate"->selected?.let{mark->val angle=ReferenceGeometry.snapAngle(mark.rotation+Math.toDegrees((atan2(p.y-mark.bounds.center.y,p.x-mark.bounds.center.x)-initialAngle).toDouble()).toFloat());project=snapshot.copy(marks=snapshot.marks.map{if(it.id==mark.id)it.copy(rotation=angle)else it})}
            "resize"->selected?.let{mark->val scale=(hypot(mark.unrotate(p).x-mark.bounds.left,mark.unrotate(p).y-mark.bounds.top)/initialDistance).coerceIn(.05f,20f);project=snapshot.copy(marks=snapshot.marks.map{if(it.id==mark.id)it.resized(scale)else it})}
            "crop"->project=snapshot.copy(crop=RefRect(min(start.x,p.x).coerceIn(0f,1f),min(start.y,p.y).coerceIn(0f,image!!.height.toFloat()/image!!.width),max(start.x,p.x).coerceIn(0f,1f),max(start.y,p.y).coerceIn(0f,image!!.height.toFloat()/image!!.width)))
            "erase"->project.marks.lastOrNull{it.contains(p,touchSize*.5f)}?.let{mark->project=project.copy(marks=project.marks.filter{item->item.id!=mark.id})}
            "draw"->{val old=freehand?:project.marks.last();freehand=null;val end=if(tool==ReferenceTool.SHAPE)ReferenceGeometry.shapeEnd(shape,start,p)else p;project=project.copy(marks=project.marks.dropLast(1)+old.copy(kind=if(tool==ReferenceTool.PEN)MarkKind.PEN else shape,points=if(tool==ReferenceTool.PEN)(old.points+p).takeLast(20_000)else listOf(start,end)));if(scheduleRecognition)postDelayed(regularize,650)}}
    }
}
