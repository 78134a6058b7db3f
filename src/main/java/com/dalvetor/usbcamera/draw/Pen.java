/*
 * Stores freehand strokes as a growable array of PenTrack objects, each with its own growable
 * array of PenPoint, and edits them in place. A stroke is built with NewTrack, registered with
 * AddTrack, then grown by repeated AddPoint calls that also widen its bounding box. EraseTracks
 * and the MoveAll, ZoomAll and RotateAll methods transform every registered track through the
 * shared Tracks/Count state and the bounds each track keeps. The public methods that change tracks
 * take one ReentrantLock, so the helpers they call, including the locked AddPoint and InsertTrack,
 * can lock again on the same thread. bModified records that the drawing changed.
 */
package com.dalvetor.usbcamera.draw;

import android.graphics.Rect;

import java.util.concurrent.locks.ReentrantLock;

public class Pen implements Cloneable
{
	/**
	 * Replaced in clone so a copy never shares its lock with the original.
	 */
	private ReentrantLock lock  = new ReentrantLock();
	
	/**
	 * Capacity of Tracks, 0 until the first AddTrack; Tracks[0..Count) hold live tracks and the
	 * slots after them are null.
	 */
	private int Max         = 0;
    public int  Count       = 0;
	public int Rotation    = 0; //(0-3:顺时针旋转90度)

    public PenTrack [] Tracks  = null;
	
	/**
	 * Growth step for Tracks; with PEN_MAX_TRACK the capacity stops at 9900, because growing from
	 * 9900 would reach 10000 and is refused.
	 */
	public static final int NEW_TRACK_NUM = 100;
	public static final int PEN_MAX_TRACK = 10000;
	/**
	 * Same rule for points: a track's capacity stops at 990000 and further points are dropped.
	 */
	public static final int TRACK_MAX_POINT = 1000000;
	public static final int NEW_POINT_NUM = 10000;

    /**
     * Dirty flag, set by AddTrack, EraseTracks, SetModified and the MoveAll, ZoomAll and RotateAll
     * methods; cleared by Copy and ClrModified.
     */
    public boolean bModified  = false;
	
	/**
	 * Starting extremes for a bounds scan: Left and Top start high and Right and Bottom low, so
	 * the first point sets all four edges.
	 */
	public static final int POINT_MAX_VAL = 65535;
	public static final int POINT_MIN_VAL = 0;
	
	@Override
	protected void finalize()
	{
		Clear();
	}
	
	@Override
	public Object clone()
	{
		Pen obj = null;
		try
		{
			obj = (Pen) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		obj.lock   = new ReentrantLock();
		// Max 0 means Tracks was never allocated or was cleared, so the copy keeps it null;
		// otherwise every non-null track is deep-copied into an array of the same capacity.
		if(obj.Max!=0)
		{
			obj.Tracks = new PenTrack[obj.Max];
			for (int i = 0; i < obj.Max; i++)
				if (this.Tracks[i] != null)
					obj.Tracks[i] = (PenTrack) this.Tracks[i].clone();
		}
		else
		{
			obj.Tracks = null;
		}
		
		return obj;
	}
	
	private void FreeTrack(PenTrack _pTrack)
	{
        if(null == _pTrack)
            return;
	}

    public void Update(){}
    public void UpdateInner(){}

	/**
	 * Splits track _iTrackNo into the runs of points lying outside _wndRect, inserts each run as a
	 * new track and deletes the original. A run is flushed when an inside point ends it, and once
	 * more at the end for a trailing run. Example: A, B outside, C inside, D outside gives pieces
	 * [A,B] and [D], with C gone. Each piece is inserted at _iTrackNo+1, so later pieces end up
	 * ahead of earlier ones.
	 */
	private boolean EraseTrack(Rect _wndRect,int _iTrackNo)
	{
		int	 iPointNo = 0 ,iPointBeg = 0 ,iPointEnd = 0;
		PenTrack pTrackErase = null;
		PenTrack pTrack      = Tracks[_iTrackNo];
		PenPoint []pPoints   = pTrack.Points;
		boolean bExist = false;
		
		for(iPointNo = 0;iPointNo<pTrack.Count;iPointNo++)
		{
			// Android Rect.contains counts the left and top edges as inside and the right and
			// bottom edges as outside.
			if(!_wndRect.contains((int)pPoints[iPointNo].x,(int)pPoints[iPointNo].y))
			{
				if (bExist)
					iPointEnd = iPointNo;
				else
				{
					bExist = true;
					iPointBeg = iPointEnd = iPointNo;
				}
			}
			else
			{
				if (bExist) //添加到新曲线
				{
					// Copies the pen style so the surviving piece is drawn like the original.
					pTrackErase = NewTrack(pTrack.PenColor, pTrack.PenWidth, pTrack.ZoomFactor);
					if (null == pTrackErase)
						return false;
					for (int i = iPointBeg; i <= iPointEnd; i++)
					{
						AddPoint(pTrackErase, pPoints[i]);
					}
                    InsertTrack(_iTrackNo+1, pTrackErase);
					bExist = false;
				}
			}
		}
		
		if(bExist)
		{
			// A run still open from index 0 means no point fell inside, so the track is kept
			// unchanged and false is returned.
			if(iPointBeg == 0)
				return false;

			pTrackErase = NewTrack(pTrack.PenColor,pTrack.PenWidth,pTrack.ZoomFactor);
			if(null==pTrackErase)
				return false;
			for(int i = iPointBeg;i <= iPointEnd;i++)
			{
				AddPoint(pTrackErase, pPoints[i]);
			}
            InsertTrack(_iTrackNo+1, pTrackErase);
		}
		DelTrack(_iTrackNo);
		
		return true;
	}
	
	private void MoveTrackX(PenTrack _pTrack,int _x)
	{
		_pTrack.Left  += _x;
		_pTrack.Right += _x;
		
		for(int i = 0;i < _pTrack.Count;i++)
			_pTrack.Points[i].x += _x;
	}
	
	private void MoveTrackY(PenTrack _pTrack,int _y)
	{
		_pTrack.Top	+= _y;
		_pTrack.Bottom += _y;
		
		for(int i = 0;i<_pTrack.Count;i++)
			_pTrack.Points[i].y += _y;
	}

	/**
	 * Shifts the bounding box together with the points so it stays exact without a rescan.
	 */
	private void MoveTrack(PenTrack _pTrack, int _x, int _y)
    {
        _pTrack.Left += _x;
        _pTrack.Right += _x;
        _pTrack.Top += _y;
        _pTrack.Bottom += _y;

        for (int i = 0; i<_pTrack.Count; i++)
        {
            _pTrack.Points[i].x += _x;
            _pTrack.Points[i].y += _y;
        }
    }
	
	/**
	 * Recomputes the bounds by a full scan, truncating float coordinates to int. On an empty track
	 * it leaves Left 65535 above Right 0, which lets the first appended point set every edge.
	 */
	private void ResetTrackRange(PenTrack _pTrack)
	{
		int Left  = POINT_MAX_VAL;
		int Top   = POINT_MAX_VAL;
		int Right = POINT_MIN_VAL;
		int Bottom = POINT_MIN_VAL;
		
		for(int i = 0;i<_pTrack.Count;i++)
		{
			if(_pTrack.Points[i].x < Left)
				Left = (int)_pTrack.Points[i].x;
			if(_pTrack.Points[i].x > Right)
				Right = (int)_pTrack.Points[i].x;
			if(_pTrack.Points[i].y < Top)
				Top = (int)_pTrack.Points[i].y;
			if(_pTrack.Points[i].y > Bottom)
				Bottom = (int)_pTrack.Points[i].y;
		}
		_pTrack.Left  = Left;
		_pTrack.Right = Right;
		_pTrack.Top	 = Top;
		_pTrack.Bottom = Bottom;
	}
	
	/**
	 * Turns points and bounds about (_x,_y) by the difference between the requested rotation and
	 * the current Rotation, in quarter turns. Coordinates are truncated to int first, so fractions
	 * left by zooming are lost. A difference of 0 or outside -3..3 leaves the track unchanged.
	 */
	private void RotateTrack(PenTrack _pTrack,int _rotation,int _x,int _y)
	{
		int i	 = 0;
		int x    = 0;
		int y    = 0;
		int left, top, right, bottom;
		int Rotate = _rotation - Rotation;
		
        switch (Rotate)
        {
			// (px,py) goes to (_x+dy, _y-dx); with centre (0,0), (10,0) becomes (0,-10). The new
			// Left comes from the old Top because the new x is built from the old y.
			case -1:
            case 3:
				for(i=0;i<_pTrack.Count;i++)
				{
					x				= (int)_pTrack.Points[i].x - _x;
					y				= (int)_pTrack.Points[i].y - _y;
                    _pTrack.Points[i].x   = _x + y;
					_pTrack.Points[i].y   = _y - x;
				}
                left = (int) _pTrack.Left;
                top = (int) _pTrack.Top;
                right = (int) _pTrack.Right;
                bottom = (int) _pTrack.Bottom;
                _pTrack.Left = _x + (top - _y);
                _pTrack.Top = _y - (right - _x);
                _pTrack.Right = _x + (bottom - _y);
                _pTrack.Bottom = _y - (left - _x);
				break;
			// A half turn mirrors through the centre, so each edge becomes the opposite one; left
			// and top are saved first because Left and Top are overwritten before Right and Bottom
			// are computed.
			case -2:
            case 2:
                for (i = 0; i < _pTrack.Count; i++)
				{
					x				= (int)_pTrack.Points[i].x - _x;
					y				= (int)_pTrack.Points[i].y - _y;
					_pTrack.Points[i].x   = _x - x;
					_pTrack.Points[i].y   = _y - y;
				}
                left = (int) _pTrack.Left;
                top = (int) _pTrack.Top;
                _pTrack.Left = _x - (_pTrack.Right - _x);
                _pTrack.Top = _y - (_pTrack.Bottom - _y);
                _pTrack.Right = _x - (left - _x);
                _pTrack.Bottom = _y - (top - _y);
				break;
			// (px,py) goes to (_x-dy, _y+dx); with centre (0,0), (10,0) becomes (0,10).
			case -3:
            case 1:
				for(i=0;i<_pTrack.Count;i++)
				{
					x				= (int)_pTrack.Points[i].x - _x;
					y				= (int)_pTrack.Points[i].y - _y;
                    _pTrack.Points[i].x   = _x - y;
                    _pTrack.Points[i].y   = _y + x;
				}
                left = (int) _pTrack.Left;
                top = (int) _pTrack.Top;
                right = (int) _pTrack.Right;
                bottom = (int) _pTrack.Bottom;
                _pTrack.Left = _x - (bottom - _y);
                _pTrack.Top = _y + (left - _x);
                _pTrack.Right = _x - (top - _y);
                _pTrack.Bottom = _y + (right - _x);
				break;

            default:
                break;
       }
	}
	
	/**
	 * Scales points, bounds and pen width about (_x,_y) by _factor relative to the track's current
	 * ZoomFactor, so _factor is absolute rather than cumulative. Example: ZoomFactor 1, _factor 2,
	 * centre (0,0): point (10,5) goes to (20,10) and width 3 to 6; a later call with 1 halves them
	 * back.
	 */
	private void ZoomTrack(PenTrack _pTrack,int _x,int _y,float _factor)
	{
		int i  = 0;
		if(_pTrack.ZoomFactor == _factor)
			return;
		for(i = 0;i<_pTrack.Count;i++)
		{
            PenPoint Point = _pTrack.Points[i];
			Point.x = _x + (Point.x - _x) * (_factor / _pTrack.ZoomFactor);
			Point.y = _y + (Point.y - _y) * (_factor / _pTrack.ZoomFactor);
			_pTrack.Points[i] = Point;
		}
		_pTrack.Left  = _x + (_pTrack.Left - _x)  * (_factor/_pTrack.ZoomFactor);
		_pTrack.Right = _x + (_pTrack.Right - _x) * (_factor / _pTrack.ZoomFactor);
		_pTrack.Top		= _y + (_pTrack.Top - _y) * (_factor / _pTrack.ZoomFactor);
		_pTrack.Bottom = _y + (_pTrack.Bottom - _y) * (_factor / _pTrack.ZoomFactor);
		_pTrack.PenWidth = _pTrack.PenWidth * (_factor / _pTrack.ZoomFactor);
		// Recorded last because every line above divides by the old factor.
		_pTrack.ZoomFactor = _factor;
	}
		
	/**
	 * Pads the track by repeating its last point until Count leaves remainder 1 when divided by 3:
	 * 5 points become 7, 6 become 7, and 7 stay. An empty track is left alone because GetPoint
	 * returns null.
	 */
	private void CheckAndModifyTrack(PenTrack _pTrack)
	{
        PenPoint Point;

		if((Point = GetPoint(_pTrack,_pTrack.Count - 1)) == null)
			return;
		
		switch(_pTrack.Count%3)
		{
		case 0:
			// Calls the public AddPoint, which locks again; this works because EraseTracks already
			// holds the ReentrantLock on the same thread.
			AddPoint(_pTrack,(int)Point.x,(int)Point.y);
			break;
		case 2:
			AddPoint(_pTrack,(int)Point.x,(int)Point.y);
            AddPoint(_pTrack, (int) Point.x, (int) Point.y);
            break;
		case 1:
			break;
        default:
            break;
		}
	}
		
	private void CheckAndModifyTracks()
	{
		int i;
		for(i = 0;i<Count;i++)
		{
			CheckAndModifyTrack(Tracks[i]);
		}
	}
	
	/**
	 * Removes a point from the last track by shifting later points down one slot; the bounds are
	 * rescanned because the removed point may have defined an edge.
	 */
	private void DelPoint(int iPointNo)
	{
		if(0 == Count)
			return;

		PenTrack pTrack = Tracks[Count-1];

		if(iPointNo>=pTrack.Count)
			return;
		
		for(int i = iPointNo;i<pTrack.Count-1;i++)
			pTrack.Points[i] =  pTrack.Points[i+1];

		pTrack.Points[pTrack.Count-1].x = 0;
		pTrack.Points[pTrack.Count-1].y = 0;
		pTrack.Count--;
		ResetTrackRange(pTrack);
	}
	
	/**
	 * Same removal for a track chosen by index; an index at or beyond Count is ignored.
	 */
	private void DelPoint(int iTrackNo,int iPointNo)
	{
		if(iTrackNo >= Count)
			return;
		PenTrack pTrack = Tracks[iTrackNo];

		if(iPointNo >= pTrack.Count)
			return;

		for(int i = iPointNo;i<pTrack.Count-1;i++)
			pTrack.Points[i] =  pTrack.Points[i+1];

		pTrack.Points[pTrack.Count-1].x = 0;
		pTrack.Points[pTrack.Count-1].y = 0;
		pTrack.Count--;
		ResetTrackRange(pTrack);
	}

	/**
	 * Appends to the most recently registered track and takes no lock itself.
	 */
	private void AddPoint(PenPoint _pPoint)
	{
		PenPoint []pPoints;
        PenPoint pPoint;
		
		if(0 == Count) // 目前无活动的track，忽略此点
			return;

		PenTrack pTrack = Tracks[Count-1];
		
		// When full, moves the points into an array 10000 slots larger; a new track has Max 0 and
		// null Points, so its first point takes this branch.
		if(pTrack.Count>=pTrack.Max)
		{
			// At capacity 990000 the array cannot grow and the point is dropped.
			if(pTrack.Max + NEW_POINT_NUM>=TRACK_MAX_POINT)
				return;
			int iSize = pTrack.Max + NEW_POINT_NUM;
			pPoints = new PenPoint[iSize];
			for (int i = 0; i<pTrack.Max; i++)
			{
				pPoints[i] = pTrack.Points[i];
				pTrack.Points[i] = null;
			}
			pTrack.Points = pPoints;
			pTrack.Max += NEW_POINT_NUM;
		}
		pPoint = _pPoint;
		pTrack.Points[pTrack.Count] = pPoint;
		pTrack.Count++;
		
		// Widens the bounds incrementally instead of rescanning all points.
		if(pPoint.x<pTrack.Left)
			pTrack.Left = pPoint.x;
		if(pPoint.x>pTrack.Right)
			pTrack.Right = pPoint.x;
		if(pPoint.y<pTrack.Top)
			pTrack.Top = pPoint.y;
		if(pPoint.y>pTrack.Bottom)
			pTrack.Bottom = pPoint.y;
	}
	
	/**
	 * Same append for a track chosen by index; an index at or beyond Count is ignored.
	 */
	private void AddPoint(int iTrackNo,PenPoint _pPoint)
	{
		if(iTrackNo>=Count)
			return;
		PenPoint []pPoints;
        PenPoint pPoint;
		PenTrack pTrack = Tracks[iTrackNo];
		
		if(pTrack.Count>=pTrack.Max)
		{
			if(pTrack.Max + NEW_POINT_NUM>=TRACK_MAX_POINT)
				return;
			int iSize = pTrack.Max + NEW_POINT_NUM;
			pPoints = new PenPoint[iSize];
			for (int i = 0; i<pTrack.Max; i++)
			{
				pPoints[i] = pTrack.Points[i];
				pTrack.Points[i] = null;
			}
			pTrack.Points = pPoints;
			pTrack.Max += NEW_POINT_NUM;
		}
		pPoint = _pPoint;
		pTrack.Points[pTrack.Count] = pPoint;
		pTrack.Count++;
		
		if(pPoint.x<pTrack.Left)
			pTrack.Left = pPoint.x;
		if(pPoint.x>pTrack.Right)
			pTrack.Right = pPoint.x;
		if(pPoint.y<pTrack.Top)
			pTrack.Top = pPoint.y;
		if(pPoint.y>pTrack.Bottom)
			pTrack.Bottom = pPoint.y;
	}

	/**
	 * Same append for any track object, registered or not; the locked public AddPoint and
	 * EraseTrack use this overload.
	 */
	private void AddPoint(PenTrack pTrack,PenPoint _pPoint)
	{
		if(null == pTrack )
			return;

		PenPoint []pPoints;
		PenPoint pPoint;
		
		if(pTrack.Count >= pTrack.Max)
		{
			if(pTrack.Max + NEW_POINT_NUM >= TRACK_MAX_POINT)
				return;
			int iSize = pTrack.Max + NEW_POINT_NUM;
			pPoints = new PenPoint[iSize];
			for(int i = 0;i<pTrack.Max;i++)
			{
				pPoints[i]			= pTrack.Points[i];
				pTrack.Points[i] = null;
			}
			pTrack.Points	= pPoints;
			pTrack.Max	+= NEW_POINT_NUM;
		}
		pPoint = _pPoint;
		pTrack.Points[pTrack.Count] = pPoint;
		pTrack.Count++;
		
		if(pPoint.x<pTrack.Left)
			pTrack.Left = pPoint.x;
		if(pPoint.x>pTrack.Right)
			pTrack.Right = pPoint.x;
		if(pPoint.y<pTrack.Top)
			pTrack.Top = pPoint.y;
		if(pPoint.y>pTrack.Bottom)
			pTrack.Bottom = pPoint.y;
	}
	
	/**
	 * Shifts later tracks down and nulls the freed last slot, so every slot from Count onward
	 * stays null.
	 */
	private void DelTrack(int iTrackNo)
	{
		if (iTrackNo >= Count)
			return;
		
		FreeTrack(Tracks[iTrackNo]);
		for(int i = iTrackNo;i < Count-1;i++)
			Tracks[i] = Tracks[i+1];
		Tracks[Count-1] = null;
		Count--;
	}
	
	/**
	 * Grows Tracks like AddTrack, then raises Count and shifts the tracks at iTrackNo and after up
	 * one slot. Unlike AddTrack it leaves bModified alone; EraseTracks sets it.
	 */
	private void InsertTrack(int iTrackNo,PenTrack pTrack)
	{
		if(null == pTrack )
		return;
	
		PenTrack []pTracks;
		Lock();
		
		if(Count>=Max) //超出队列长度，需要重新排列
		{
			if(Max + NEW_TRACK_NUM >= PEN_MAX_TRACK)
			{
				// Releases the lock before the early return, otherwise it would stay held; the
				// track is then dropped.
				Unlock();
				return;
			}

			int iSize = Max + NEW_TRACK_NUM;
			pTracks = new PenTrack[iSize] ;
			for(int i = 0;i<Max;i++)
			{
				pTracks[i] = Tracks[i];
				Tracks[i] = null;
			}
			Tracks = pTracks;
			Max += NEW_TRACK_NUM;
		}
		
		Count++;
		for(int i = Count-1;i>iTrackNo;i--)
			Tracks[i] = Tracks[i-1];
		Tracks[iTrackNo] = pTrack;
		Unlock();
	}

    public int GetRotation() { return Rotation; };  /*0,1,2,3*/
	
 	/**
 	 * Drops every track and resets capacity to 0, so the next AddTrack allocates a fresh 100-slot
 	 * array; bModified is not changed.
 	 */
 	public void Clear() //public,外部接口
	{   
        Lock();

		for (int i = 0; i < Count; i++)
		{
			FreeTrack(Tracks[i]);
			Tracks[i] = null;
		}
		Tracks = null;
		Count = Max = 0;

		Unlock();
	}

    /* 作图 */
 	public PenTrack NewTrack(int _color, float _width, float _zoomFactor) //public,外部接口
	{   
		// Only builds the track: it is not part of Tracks until AddTrack is called with it, and
		// ResetTrackRange starts its bounds inverted.
		PenTrack pTrack = new PenTrack();

		pTrack.PenColor   = _color;
		pTrack.PenWidth   = _width;
		pTrack.ZoomFactor = _zoomFactor;
		ResetTrackRange(pTrack);
		
		return pTrack;
	}

	/**
	 * Stores the reference itself, so later AddPoint calls on the same object show up in the
	 * drawing. When Tracks is full it moves to an array 100 slots larger; at capacity 9900 the
	 * track is dropped.
	 */
	public void AddTrack(PenTrack objTrack) //public,外部接口
	{  
		if(null == objTrack )
			return;
	
		PenTrack []pTracks;
		Lock();
		
		if(Count>=Max) //超出队列长度，需要重新排列
		{
			if(Max + NEW_TRACK_NUM >= PEN_MAX_TRACK)
			{
				Unlock();
				return;
			}
			int iSize = Max + NEW_TRACK_NUM;
			pTracks = new PenTrack[iSize] ;
			for(int i = 0;i<Max;i++)
			{
				pTracks[i] = Tracks[i];
				Tracks[i] = null;
			}
			Tracks = pTracks;
			Max += NEW_TRACK_NUM;
		}
		
		Tracks[Count] = objTrack;
		Count++;
        bModified = true;

		Unlock();
	}
	
	/**
	 * Wraps the integer coordinates in a new PenPoint and appends it under the lock; bModified is
	 * left unchanged.
	 */
	public void AddPoint(PenTrack objTrack, int _x, int _y) //public,外部接口
	{  
		PenPoint m_pPoint;
		if(null == objTrack) 
			return;

		Lock();
		
		m_pPoint = new PenPoint(_x, _y);
		AddPoint(objTrack, m_pPoint);

		Unlock();
	}
	
	//获得AddTrack和AddPoint增减的曲线参数
	private PenPoint GetPoint(PenTrack pTrack,int _index)
	{
		if(_index >= 0 && _index<pTrack.Count)
			return pTrack.Points[_index];
		else
			return null;
	}
		
	/**
	 * Erases the part of every track that lies inside _wndRect. A track is skipped when its bounds
	 * miss the rectangle; edges that only touch count as a miss because of <= and >=.
	 */
	public void EraseTracks(Rect _wndRect) //public,外部接口
	{
        Lock();
		
		int iCount = Count;
		
		for(int i = 0;i<iCount;i++)
		{   //一条曲线所占区域在清除范围外
			if(_wndRect.right<=Tracks[i].Left||
				_wndRect.left>=Tracks[i].Right||
				_wndRect.bottom<=Tracks[i].Top||
				_wndRect.top>=Tracks[i].Bottom)
				continue;
			
			// After a split the pieces sit at index i onward, so i steps back to test them again;
			// every piece lies wholly outside the rectangle, so EraseTrack returns false for it
			// and the loop moves on.
			if(EraseTrack(_wndRect,i))
			{
				iCount = Count;        //修改曲线个数
                i = i - 1;         //修改曲线删除位置
			}
		}
		
		CheckAndModifyTracks(); //修改曲线3的倍数个点
		bModified = true;

		Unlock();
	}

    public int GetTrackCount() { return Count; } //public,外部接口

    /**
     * Returns the live track, not a copy, and takes no lock.
     */
    public PenTrack GetTrack(int iTrackNo) //public,外部接口
	{ 
		if(iTrackNo >= Count )
			return null; 
		
		return Tracks[iTrackNo];
	}
	
	//整体移动
	public void MoveAllTrackX(int _x)     //public,外部接口
	{
        Lock();

		for(int J = 0;J<Count;J++)
			MoveTrackX(Tracks[J],_x);
		bModified = true;

		Unlock();
	}
	
	public void MoveAllTrackY(int _y)    //public,外部接口
	{
		Lock();
		
		for(int J = 0;J<Count;J++)
			MoveTrackY(Tracks[J],_y);
		bModified = true;
		
		Unlock();
	}

	public void MoveAllTrack(int _x,int _y)    //public,外部接口
	{
		Lock();
		
		for(int J = 0;J<Count;J++)
			MoveTrack(Tracks[J], _x,_y);
		bModified = true;
		
		Unlock();
	}
	
	/**
	 * Every track is rescaled to the same absolute _factor, so tracks recorded at another zoom are
	 * brought to it as well.
	 */
	public void ZoomAllTrack(int _x,int _y,float _factor) //public,外部接口
	{
		Lock();
		
		for(int J = 0;J<Count;J++)
			ZoomTrack(Tracks[J],_x,_y,_factor);
		 bModified = true;
		
		 Unlock();
	}
	
	public void RotateAllTrack(int _rotate,int _x,int _y) //public,外部接口
	{
        // The early return also leaves bModified unset when nothing turns.
        if(Rotation == _rotate)
            return;

		Lock();
		
		for(int J = 0;J<Count;J++)
			RotateTrack(Tracks[J],_rotate,_x,_y);
        // Updated after the loop because RotateTrack reads the old Rotation to compute the
        // difference.
        Rotation = _rotate;
		bModified = true;
		
		 Unlock();
	}

    /**
     * Points return to their places only when _x,_y match the centre used for the earlier turns.
     */
    public void resetAllTrackRotation(int _x, int _y)
    {
        RotateAllTrack(0,_x,_y);
    }
	
	/**
	 * Turns every track by degrees/90 quarter turns (90, 270, -90 ...) on top of Rotation, so
	 * resetAllTrackRotation still undoes it.
	 */
	public void RotateAllTrackDegrees(int degrees, int _x, int _y)
	{
		// Example: Rotation 1 and degrees -180 give 1 + (-2) = -1, -1 % 4 = -1, then +4 and % 4
		// give 3. Degrees not divisible by 90 are truncated toward zero, so 135 acts as 90.
		RotateAllTrack(((Rotation + degrees / 90) % 4 + 4) % 4, _x, _y);
	}

	public void RotateAllTrack90(int _x,int _y) //public,外部接口
	{
        int rotate = Rotation;
        // Steps 0, 1, 2, 3, then back to 0.
        if(++rotate >= 4)
            rotate = 0;
        RotateAllTrack(rotate,_x,_y);
	}

	/**
	 * Lets a caller hold the same lock the mutators use, for instance while walking GetTrack
	 * results.
	 */
	public void Lock() //public,外部接口
	{
		lock.lock();
    }

	public void Unlock() //public,外部接口
	{
		lock.unlock();
    }
	
	public boolean IsModified()
	{
        return bModified;
    }

	public void ClrModified()
	{
        bModified = false;
    }

	public void SetModified()
	{
        bModified = true;
    }

    //public,外部接口
	public void Copy(Pen _pen)
	{  
		int J;
		
		if(null == _pen)
			return;

		Clear();
		Lock();
		
		// Takes the source's capacity and deep-clones only its Count live tracks; the copy starts
		// unmodified.
		Max = _pen.Max;
		Count    = _pen.Count;
        Rotation = _pen.Rotation;
		bModified = false;
		Tracks = new PenTrack[Max];
		
		for(J = 0;J<Count;J++)
		{
			Tracks[J] = (PenTrack)_pen.Tracks[J].clone();
		}

		Unlock();
	}

    /**
     * Writes the union of all track bounds, truncated to int, into _range; with no tracks it stays
     * empty, all zero.
     */
    public void GetRange(Rect _range)
	{
		_range.setEmpty();
		
		if(0 == Count)
			return;
		_range.set((int)Tracks[0].Left, (int)Tracks[0].Top, (int)Tracks[0].Right, (int)Tracks[0].Bottom);
			
		Rect RectTemp;
		
		for( int J = 0;J<Count;J++)
		{
			RectTemp = new Rect((int)Tracks[J].Left, (int)Tracks[J].Top, (int)Tracks[J].Right, (int)Tracks[J].Bottom);		
			if(RectTemp.left < _range.left)
				_range.left = RectTemp.left;
			if(RectTemp.top < _range.top)
				_range.top = RectTemp.top;
			if(RectTemp.right>_range.right)
				_range.right = RectTemp.right;
			if(RectTemp.bottom>_range.bottom)
				_range.bottom = RectTemp.bottom;
		}
	}
}
