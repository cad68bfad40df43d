package br.com.renrenix.texturedicom;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Represents a control axes rotational hierarchy.
 * @see TextureImageCanvas
 */
public class ControlAxes {

	/**
	 * Event firing support object
	 */
	private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * Adds a PropertyChangeListener to this support object.
	 * @param listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes a PropertyChangeListener from this support object.
	 * @param listener
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	//================================================================================
	// Attributes
	//================================================================================

	/**
	 * The handled canvases. Up to 3 canvases may be handled.
	 */
	private TextureImageCanvas canvases[];
	/**
	 * This is the center of the control axes, relative to the [0,1] 3D cube.
	 * @see #getCenter()
	 * @see #setCenter(Vector3d)
	 */
	private Vector3d center;
	/**
	 * This is a hidden control that specifies whether the axes shall be hidden (not rendered) or not.
	 * @see #isHidden()
	 * @see #setHidden(boolean)
	 */
	private boolean hidden = false;

	/**
	 * This is the rotation of the control axes, as a quaternion.
	 * @see #getRotation()
	 * @see #setRotation(Quat4d)
	 */
	private Quat4d rotation;
	/**
	 * In-plane turn per canvas index 0..2, accumulated by rotate and cleared by reset.
	 */
	public float canvasRotationOffset[] = new float[3];
	
	public Set watchingCanvases = new HashSet(); 
	
	private ImageSeries imageSeries;
	
	private Quat4d baseOrientation;

	//================================================================================
	// Controls
	//================================================================================
	
	/**
	 * Gets the control axes center.
	 * @return The center
	 * @see #center
	 */
	public Vector3d getCenter() {
		// Returns a copy, so callers cannot move the center without setCenter.
		return new Vector3d( center );
	}
	
	public void setCenter(Vector3d center) {
		//Store slice numbers for each canvas
		Map slices = new HashMap();
		for (TextureImageCanvas canvas : canvases) {
			if (canvas != null) slices.put(canvas, canvas.getCurrentSlice());
		}
		
		this.center = new Vector3d(center);
		
		//notify slice changes
		for (TextureImageCanvas canvas : canvases) {
			if (canvas != null) 
				changeSupport.firePropertyChange("slice." + getIndex(canvas), (int) slices.get(canvas), canvas.getCurrentSlice());
		}
	}	
    
	/**
	 * Gets the hidden flag.
	 * @return The hidden flag.
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Sets the hidden flag.
	 * @param hidden
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		refreshAllCanvases();
	}
	
	/**
	 * Constructs a new ControlAxes instance.
	 * @param series
	 */
	public ControlAxes(ImageSeries series) {
		canvases = new TextureImageCanvas[3];
		imageSeries = series;
		reset();
	}
	
	/**
	 * Copy constructor.
	 * @param other
	 */
	public ControlAxes(ControlAxes other) {
		this(other.imageSeries);
		// center, rotation and baseOrientation are shared with other, not copied, and no canvases
		// are attached to the copy.
		this.center = other.center;
		this.rotation = other.rotation;
		System.arraycopy(other.canvasRotationOffset, 0, this.canvasRotationOffset, 0, 3);
		this.baseOrientation = other.baseOrientation;
	}
	
	/**
	 * Resets the ControlAxes state
	 */
	public void reset() {
		center = new Vector3d(0.5, 0.5, 0.5);
		setRotation(new Quat4d(0.0, 0.0, 0.0, 1.0)); //initialize with identity base rotation
		for (int i = 0; i < canvasRotationOffset.length; ++i) canvasRotationOffset[i] = 0f;
	}
	
	/**
	 * Gets the control axes rotation as an axisAngle4d object
	 * @return The rotation
	 * @see #rotation
	 */
	public AxisAngle4d getRotationAsAxisAngle() {
		AxisAngle4d axisAngle = new AxisAngle4d();
		axisAngle.set( rotation );
		return axisAngle;
	}	
	
	
	public Quat4d getRotation() {
		return rotation;
	}
	
	public void setRotation( Quat4d newRotation ) {
		Quat4d oldRotation = rotation == null ? null : new Quat4d( rotation );
		
		if( newRotation == null ) {
			rotation = null;
		} else {
			rotation = new Quat4d( newRotation );
		}
		
		// The old value is a snapshot. Setting an equal rotation fires no event.
		changeSupport.firePropertyChange( "rotation", oldRotation, newRotation );
		
	}
	
	public ImageSeries getImageSeries() {
		return imageSeries;
	}
	
	public Quat4d getBaseOrientationRotation() {
		return baseOrientation;
	}
	
	//================================================================================
	// Canvas handling
	//================================================================================
	
	/**
	 * Specifies a controlled canvas.
	 * @param index The canvas index. Must be in the [0,2] interval
	 * @param canvas A TextureImageCanvas instance, or null to ignore control for a given canvas.
	 */
	public void setControlledCanvas( int index, TextureImageCanvas canvas )
	{
		// The previous canvas is detached before being replaced. An index outside 0..2 throws.
		if( canvases[index] != null )
		{
			canvases[index].setControlAxes( null );
		}
		
		canvases[index] = canvas;
		
		if( canvas != null )
		{
			canvas.setControlAxes( this );
		}
	}
	
	public void addWatchingCanvas( TextureImageCanvas canvas ) {
		canvas.setControlAxesToWatch( this );
		watchingCanvases.add( canvas );
	}
	
	public void refreshAllCanvases() {
		for (int i = 0; i < 3; i++) {
			if (canvases[i] != null) {
				canvases[i].repaint();
			}
		}
		for (Object o : watchingCanvases) {
			TextureImageCanvas canvas = (TextureImageCanvas) o;
			canvas.repaint();
		}		
	}
	
	/**
	 * Gets the canvases associated with this control point.
	 * @return An array of 3 TextureImageCanvas instances
	 */
	public TextureImageCanvas[] getCanvases() {
		TextureImageCanvas ret[] = new TextureImageCanvas[3];
		System.arraycopy(canvases, 0, ret, 0, 3);
		return ret;
	}

	/**
	 * Returns the canvas index.
	 * @param canvas
	 * @return THe canvas index in the [0,2] interval, or -1 if the canvas is not associated with this control point.
	 */
	public int getIndex(TextureImageCanvas canvas) {
		// Compares by identity. A null argument matches the first empty slot.
		for (int i = 0; i < 3; ++i) if (canvases[i] == canvas) return i;
		return -1;
	}
	
	public AxisAngle4d getAxisRotationForCanvas(TextureImageCanvas canvas) {
		Quat4d rotation = getQuatRotationForCanvas(canvas);
		//get Axis angle
		AxisAngle4d ret = new AxisAngle4d();
		ret.set(rotation);
		
		return ret;
	}
	
	/**
	 * Canvas 0 is unrotated, 1 turns -90° about x and 2 turns -90° about y. The canvas turn is
	 * composed after the axes rotation, then inverted. A canvas not controlled here throws.
	 */
	public Quat4d getQuatRotationForCanvas( TextureImageCanvas canvas ) {
		//get number of canvas, and transform it into an axis angle 
		AxisAngle4d aa;
		int index = getIndex(canvas); 
		if (index == 0) {
			aa = new AxisAngle4d(0.0, 0.0, 1.0, 0f);
		} 
		else if (index == 1) {
			//flipped
			aa = new AxisAngle4d(1.0, 0.0, 0.0, (float)(-Math.PI/2.0));
		} else if (index == 2) {
			//flipped
			aa = new AxisAngle4d(0.0, 1.0, 0.0, (float)(-Math.PI/2.0));
		} else {
			throw new IllegalArgumentException("Canvas index not specified in the [0, 2] interval");
		}
		
		//Convert into a quaternion. They are easier for composing rotations.
		Quat4d q = new Quat4d();
		q.set( aa );
		
		//Compose rotations
		Quat4d composedRotation = new Quat4d( rotation );
		
		composedRotation.mul( q );
		composedRotation.inverse();
		return composedRotation;
	}
	
	/**
	 * Returns a vector that represents the canvas axis, unrotated.
	 * @param canvasIndex The index of the canvas axis, in the [0,2] interval.
	 * @return A vector representing the canvas axis, normalized (length = 1.0)
	 */
	public Vector3d getCanvasAxis( int canvasIndex ) {
		// Canvas 0 looks along z, 1 along y and 2 along -x.
		Vector3d axis;
		if( canvasIndex == 0 ) {
			axis = new Vector3d( 0d, 0d, 1d );
		}
		else if( canvasIndex == 1 ) {
			axis = new Vector3d( 0d, 1d, 0d );
		} else if( canvasIndex == 2 ) {
			axis = new Vector3d( -1d, 0d, 0d );
		} else {
			throw new IllegalArgumentException( "Canvas index not specified in the [0, 2] interval" );
		}
		
		return axis;
	}
	
	/**
	 * Returns a vector that represents the canvas axis, rotated by the rotation of this ControlAxes.
	 * @param canvasIndex The index of the canvas axis, in the [0,2] interval.
	 * @return A vector representing the canvas axis, normalized (length = 1.0)
	 */
	public Vector3d getRotatedCanvasAxis( int canvasIndex ) {
		Vector3d axis = getCanvasAxis( canvasIndex );
		
		Matrix3d m3 = new Matrix3d();
		m3.set( rotation );
		
		m3.transform( axis );
		
		return axis;
	}
	
	public Vector3d getCenterForCanvas( TextureImageCanvas canvas ) {
		
		return getCenterForCanvas(canvas, true);
	}
	
	/**
	 * Returns the center given the current canvas index
	 * @param canvas
	 * @param dim if true, dimension multiplication is applied
	 * @return
	 */
	public Vector3d getCenterForCanvas( TextureImageCanvas canvas, boolean dim ) {
				
		//move the center reference to adjust with the rotation
		Vector3d modifiedCenter = new Vector3d(center);
		// Shifted so rotation pivots on the cube middle; a center of (0.5,0.5,0.5) maps to itself
		// under any rotation.
		modifiedCenter.sub(new Vector3d( 0.5, 0.5, 0.5));

		if (dim) {
			//scale by the series dimension multiplier
			Vector3d dimensionMultiplier = imageSeries.getDimensionMultiplier();
			// Scaled to the series proportions before rotating. With multiplier (1,1,0.5), center
			// (0.5,0.5,1) becomes offset (0,0,0.25).
			modifiedCenter.x *= dimensionMultiplier.x;
			modifiedCenter.y *= dimensionMultiplier.y;
			modifiedCenter.z *= dimensionMultiplier.z;
		}		
		
		//rotate
		Matrix3d m3 = new Matrix3d();
		m3.set( getAxisRotationForCanvas( canvas ) );
		m3.transform( modifiedCenter );
		
		//rotate once more to give the user a rotation control
		m3.set( new AxisAngle4d( 0d, 0d, 1d, canvasRotationOffset[getIndex( canvas )] + canvas.getRotationOffset() ) );		
		m3.transform( modifiedCenter );
		
		//now move back to cube center [0,0,0]-[1,1,1].
		modifiedCenter.add(new Vector3d( 0.5, 0.5, 0.5));
		
		return modifiedCenter;		
	}
	
	public Vector3d getCenterForCustomRotation( Quat4d customRotation ) {
	
		//move the center reference to adjust with the rotation
		Vector3d modifiedCenter = new Vector3d(center);
		modifiedCenter.sub(new Vector3d( 0.5, 0.5, 0.5));
		
		Vector3d dimensionMultiplier = imageSeries.getDimensionMultiplier();
		modifiedCenter.x *= dimensionMultiplier.x;
		modifiedCenter.y *= dimensionMultiplier.y;
		modifiedCenter.z *= dimensionMultiplier.z;
		
		//rotate
		Quat4d inverseRotation = new Quat4d( customRotation);
		
		inverseRotation.inverse();
		Matrix3d m3 = new Matrix3d();

		m3.set( inverseRotation );
		
		m3.transform( modifiedCenter );
		
		//now move back to cube center [0,0,0]-[1,1,1].
		modifiedCenter.add(new Vector3d( 0.5, 0.5, 0.5));
		
		return modifiedCenter;	
	}	
	
	/**
	 * Undoes getCenterForCanvas with scaling in reverse order: offset turn, canvas rotation, then
	 * scaling. A zero multiplier component yields an infinite or NaN coordinate.
	 */
	public Vector3d getGlobalPositionForLocalPosition( TextureImageCanvas canvas, Vector3d pos ) {
		Vector3d modifiedPos = new Vector3d( pos);
		modifiedPos.sub(new Vector3d( 0.5, 0.5, 0.5));
		
		Matrix3d m3 = new Matrix3d();
		
		//first, rotate
		m3.set( new AxisAngle4d( 0d, 0d, 1d, -canvasRotationOffset[getIndex( canvas )] - canvas.getRotationOffset() ) );
		m3.transform(modifiedPos);
		
		m3.set( getAxisRotationForCanvas(canvas) );
		m3.invert();
		m3.transform(modifiedPos);
		
		// invert and undo dimension multiplication
		Vector3d dimensionMultiplier = imageSeries.getDimensionMultiplier();
		modifiedPos.x /= dimensionMultiplier.x;
		modifiedPos.y /= dimensionMultiplier.y;
		modifiedPos.z /= dimensionMultiplier.z;
		
		modifiedPos.add(new Vector3d( 0.5, 0.5, 0.5));
		
		return modifiedPos;
	}
	
	public void rotate( int canvasIndex, float rotation ) {
		// The offset is accumulated, and the turn is composed on the right, so it happens about
		// the canvas axis in the axes' own frame.
		canvasRotationOffset[canvasIndex] += rotation; 
		
		Quat4d rotationQuat = new Quat4d();
		rotationQuat.set( new AxisAngle4d( getCanvasAxis( canvasIndex ), rotation ) );

		Quat4d modifiedRotation = new Quat4d( this.rotation );
		modifiedRotation.mul( rotationQuat );
		
		setRotation( modifiedRotation );
		
	}
	
	public void unsetBaseOrientation() {
		baseOrientation = null;
	}
	
	public void setBaseOrientation( double x0, double y0, double z0, double x1, double y1, double z1 ) {
		
		Vector3d fromCenterToPatient = new Vector3d( x0, y0, z0 );
		Vector3d fromLeftToRight = new Vector3d( x1, y1, z1 );
		
		// First rotation eliminates the face dependency position
		Quat4d firstRot = getRotationFromTo( fromCenterToPatient, new Vector3d( 1, 0, 0 ), fromLeftToRight );
		
		// second rotation eliminates top-down thing orientation
		Quat4d secondRot = getRotationFromTo( fromLeftToRight, new Vector3d( 0, 1, 0 ),
				fromCenterToPatient );
		
		//compose result
		baseOrientation = new Quat4d();
		// secondRot * firstRot, so firstRot is applied to vectors first.
		baseOrientation.mul( secondRot, firstRot );
	}
	
	public Matrix3d getOrientationForCanvas( TextureImageCanvas canvas ) {
		
		if (canvas.volumetricRendering) {
			// Volumetric canvases ignore the base orientation: the x-negating conversion is
			// applied to vectors first, then the canvas's own rotation.
			Matrix3d conversion = new Matrix3d(-1, 0, 0, 0, 1, 0, 0, 0, 1);
			Matrix3d canvasOrientation = new Matrix3d();
			canvasOrientation.set(canvas.volumetricRotation);
			canvasOrientation.mul(conversion);
			return canvasOrientation;
		}
		
		if( this.baseOrientation == null ) {
			// Callers must handle null when no base orientation was set on a non-volumetric
			// canvas.
			return null;
		}
		
		Matrix3d rotMatrix = new Matrix3d();
		Matrix3d canvasOrientation = new Matrix3d();
		
		canvasOrientation.setIdentity();
		
		rotMatrix.set( getQuatRotationForCanvas(canvas) );
		canvasOrientation.mul(rotMatrix, canvasOrientation);
		
		//Slice orientation
		Vector3d axis = new Vector3d(0, 0, -1);
		rotMatrix.set( new AxisAngle4d(axis, -canvasRotationOffset[getIndex( canvas )] - canvas.getRotationOffset() ) );
		canvasOrientation.mul(rotMatrix, canvasOrientation);
		
		// For a rotation matrix the transpose is the inverse.
		canvasOrientation.transpose();
		
		// Negating w gives the negated conjugate. Since q and -q are the same rotation, this
		// applies the inverse of the base orientation.
		rotMatrix.set( new Quat4d( baseOrientation.x, baseOrientation.y, baseOrientation.z, -baseOrientation.w ) );
		canvasOrientation.mul(rotMatrix, canvasOrientation);
		
		return canvasOrientation;
	}
	
	public void resetWithOrientation() {
		reset();
		
		// Starts from the base orientation when one is set, else the identity.
		if (baseOrientation != null) setRotation(baseOrientation);
	}	

	/**
	 * Determines the quaternion corresponding to the rotation between two normalized vectors.
	 * @param v0 First vector
	 * @param v1 Second vector
	 * @return The rotation quaternion.
	 */
	public static Quat4d getRotationFromTo( Vector3d v0, Vector3d v1 ) {
	
		return getRotationFromTo( v0, v1, null );
	}

	/**
	 * Determines the quaternion corresponding to the rotation between two normalized vectors. An optional exceptionAxis can be specified to prevent weird rotations when both vectors are opposite.
	 * @param vFrom First vector
	 * @param vTo Second vector
	 * @param exceptionAxis The axis to rotate in case of inverted vectors
	 * @return The rotation quaternion.
	 */
	public static Quat4d getRotationFromTo( Vector3d vFrom, Vector3d vTo, Vector3d exceptionAxis ) {
		Quat4d result = new Quat4d();
		
		Vector3d v0 = new Vector3d( vFrom );
		Vector3d v1 = new Vector3d( vTo );
		// Works on copies, so callers' vectors keep their length. Any nonzero length is accepted.
		v0.normalize();
		v1.normalize();
		
		
		double d = v0.dot( v1 );
		// Rounding after normalizing can push the dot product slightly above 1, so anything from 1
		// upward is treated as no rotation.
		if( d >= 1.0f ) return new Quat4d( 0d, 0d, 0d, 1d); // If dot == 1, vectors are the same
		
		// Near-opposite vectors would make s close to zero and the cross product meaningless, so a
		// half turn about a chosen axis is used instead.
		if( d < ( -1 + 0.000001f ) )
		{
			// vectors are opposite - non-existing rotation
			if( exceptionAxis != null )
			{
				result.set( new AxisAngle4d( exceptionAxis.x, exceptionAxis.y, exceptionAxis.z, Math.PI ) );
				
			}
			else
			{
				Vector3d perpendicularAxis = new Vector3d();
				// Any axis perpendicular to v0 works for a half turn. When v0 lies along x the
				// cross product with x is zero, so y is used instead.
				perpendicularAxis.cross( new Vector3d( 1f, 0f, 0f), v0 );
				if(perpendicularAxis.length() <= 0f)
				{
					perpendicularAxis.cross( new Vector3d( 0f, 1f, 0f ), v0 );
				}
				perpendicularAxis.normalize();
				
				result.set( new AxisAngle4d( perpendicularAxis.x, perpendicularAxis.y, perpendicularAxis.z, Math.PI ) );
				
			}
		}
		else
		{
		
		// Half-angle form: s = 2cos(θ/2), so cross/s gives sin(θ/2) times the axis and s/2 gives
		// cos(θ/2). For v0=(1,0,0) and v1=(0,1,0), d=0 and s=√2, giving (0,0,0.707,0.707), a
		// quarter turn about z.
		double s = Math.sqrt( ( 1 + d ) * 2 );
		double invs = 1 / s;
		
		Vector3d c = new Vector3d();
		c.cross( v0, v1 );
		
		result.x = c.x * invs;
		result.y = c.y * invs;
		result.z = c.z * invs;
		result.w = s * 0.5f;
			result.normalize();
		}
		
		return result;
		
	}	
}
