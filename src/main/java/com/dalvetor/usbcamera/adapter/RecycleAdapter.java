/*
 * Binds a list of PhotoItemBean entries to thumbnail rows in a RecyclerView. Each row shows the
 * item's number, a center-cropped thumbnail loaded by Glide, and selection markers that depend on
 * the item's selected flag and on mIsCmpTeach. The adapter keeps the caller's list by reference,
 * so addData and removeData change that list and then send the matching notify calls. Taps on the
 * whole row and on the close area both go to one MyItemClickListener. It gets the adapter
 * position, or the position stored at bind time when that is unavailable.
 */
package com.dalvetor.usbcamera.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.dalvetor.usbcamera.R;
import com.dalvetor.usbcamera.bean.PhotoItemBean;
import com.dalvetor.usbcamera.utils.FileLogger;

import java.util.Iterator;
import java.util.List;

/**
 * 照片缩略图列表适配器, fl_btn_close 作为独立的关闭按钮区域.
 */
public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.MyViewHolder> {

    /** 缩略图目标宽高（像素）. */
    private static final int THUMB_WIDTH = 160;
    private static final int THUMB_HEIGHT = 96;

    private Context context;
    /**
     * The same list object the constructor received. Changes made to it from outside need their
     * own notify calls.
     */
    private List<PhotoItemBean> list;
    /**
     * Each MyViewHolder copies this in onCreateViewHolder, so setting it after rows are created
     * does not reach those holders.
     */
    private MyItemClickListener mItemClickListener;
    private boolean mIsCmpTeach = false;

    public RecycleAdapter(Context context, List<PhotoItemBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recyclerview, parent, false), mItemClickListener);
    }

    public void setOnItemClickListener(MyItemClickListener myItemClickListener) {
        this.mItemClickListener = myItemClickListener;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Guards against a position outside the list, for example after the list changed without a
        // notify call. The holder then keeps its previous content.
        if (position < 0 || position >= list.size()) {
            return;
        }
        PhotoItemBean item = list.get(position);
        // 记录绑定位置, 作为 getAdapterPosition() 返回 -1 时的后备
        holder.setBoundPosition(position);
        holder.tv_number.setText(Integer.toString(item.number));

        // Any exception from the Glide call is logged and swallowed, so the selection markers
        // below are still updated for this row.
        try {
            Glide.with(context).load(item.imgUrl)
                    .apply(new RequestOptions()
                            // 指定期望的缩略图尺寸(像素)
                            .override(THUMB_WIDTH, THUMB_HEIGHT)
                            .centerCrop()
                            .format(DecodeFormat.PREFER_RGB_565))
                    .into(holder.iv_photo);
        } catch (Throwable e) {
            Log.w("RecycleAdapter", "load thumbnail failed: " + item.imgUrl, e);
            try {
                // This has its own try block so that a failure while writing the file log cannot
                // escape onBindViewHolder.
                FileLogger.getInstance(context).log("RecycleAdapter", "load thumbnail failed: " + item.imgUrl + " : " + e);
            } catch (Throwable ignore) {
            }
        }

        // Normal mode with a selected item shows the frame and tv_desc and hides the flag. In
        // mIsCmpTeach mode a selected item shows the flag and frame, and tv_desc is always hidden.
        // Every branch sets all three views because holders are reused and would otherwise keep a
        // previous item's state.
        if (!mIsCmpTeach) {
            if (item.selected) {
                holder.iv_sel_flag.setVisibility(View.INVISIBLE);
                holder.iv_sel_frame.setVisibility(View.VISIBLE);
                holder.tv_desc.setVisibility(View.VISIBLE);
            } else {
                holder.iv_sel_flag.setVisibility(View.INVISIBLE);
                holder.iv_sel_frame.setVisibility(View.INVISIBLE);
                holder.tv_desc.setVisibility(View.INVISIBLE);
            }
        } else {
            if (item.selected) {
                holder.iv_sel_flag.setVisibility(View.VISIBLE);
                holder.iv_sel_frame.setVisibility(View.VISIBLE);
            } else {
                holder.iv_sel_flag.setVisibility(View.INVISIBLE);
                holder.iv_sel_frame.setVisibility(View.INVISIBLE);
            }
            holder.tv_desc.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The position must be between 0 and size inclusive, or List.add throws before any notify is
     * sent.
     */
    public void addData(int position, PhotoItemBean item) {
        list.add(position, item);
        notifyItemInserted(position);
    }

    public void addData(PhotoItemBean item) {
        // Notifies only when add reports a change. The new item is at the last index.
        if (list.add(item))
            notifyItemInserted(list.size() - 1);
    }

    /**
     * After removal, every remaining item is renumbered from 1 in list order. For example,
     * removing the second of items numbered 1, 2, 3 leaves 1, 2. Only items at or after the
     * removed position change number, so the range refresh covers just those.
     */
    public void removeData(int position) {
        list.remove(position);// 删除数据源,移除集合中当前下标的数据
        Iterator<PhotoItemBean> it = list.iterator();

        int i = 1;
        while (it.hasNext()) {
            PhotoItemBean pi = it.next();
            pi.number = i++;
        }

        notifyItemRemoved(position);// 刷新被删除的地方
        notifyItemRangeChanged(position, list.size() - position);// 刷新被删除数据，以及其后面的数据
    }

    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tv_number;
        ImageView iv_sel_flag;
        ImageView iv_photo;
        ImageView iv_sel_frame;
        // 关闭按钮区域
        FrameLayout fl_btn_close;
        TextView tv_desc;
        private MyItemClickListener mListener;
        // 绑定时记录的位置, 在极端情况下 getAdapterPosition() 可能返回 -1
        private int boundPosition = -1;

        public MyViewHolder(final View itemView, MyItemClickListener listener) {
            super(itemView);
            mListener = listener;
            itemView.setOnClickListener(this);
            tv_number = itemView.findViewById(R.id.tv_number);
            iv_sel_flag = itemView.findViewById(R.id.iv_sel_flag);
            iv_photo = itemView.findViewById(R.id.iv_photo);
            iv_sel_frame = itemView.findViewById(R.id.iv_sel_frame);
            fl_btn_close = itemView.findViewById(R.id.fl_btn_close);
            tv_desc = itemView.findViewById(R.id.tv_desc);

            // 设置 close 区域单独点击监听
            fl_btn_close.setOnClickListener(this);
            // The close area and the row share this holder as their click listener. The clicked
            // view tells the two apart.
            expandCloseTouchArea(itemView);
        }

        /**
         * Enlarges the close area's touch target through a TouchDelegate on its parent. The work
         * is posted so that getHitRect runs after layout, when the area has its laid-out bounds.
         */
        private void expandCloseTouchArea(final View itemView) {
            final FrameLayout fl = fl_btn_close;
            final View parent = (View) fl.getParent();
            if (parent == null) {
                return;
            }
            parent.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Rect hitRect = new Rect();
                        fl.getHitRect(hitRect);

                        float density = itemView.getResources().getDisplayMetrics().density;
                        // With density 2.0, extra is 24 px, so the rect grows by 48 px to the left
                        // and 48 px downward.
                        int extra = (int) (12f * density); // 12dp

                        // 向左和向下各扩充 24dp
                        hitRect.left -= extra * 2;
                        hitRect.bottom += extra * 2;
                        // This replaces any TouchDelegate set on the parent earlier.
                        parent.setTouchDelegate(new TouchDelegate(hitRect, fl));
                    } catch (Throwable ignore) {
                    }
                }
            });
        }

        // 绑定当前位置(由 onBindViewHolder 调用)
        void setBoundPosition(int pos) {
            this.boundPosition = pos;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // 优先用 getAdapterPosition() (最新), 若失败退回 boundPosition
                int pos = getAdapterPosition();
                // If the holder was never bound, boundPosition is still -1 and the listener
                // receives -1.
                if (pos == RecyclerView.NO_POSITION) {
                    pos = boundPosition;
                }
                // v is either the row view or fl_btn_close, so the listener can tell a row tap
                // from a close tap.
                mListener.onItemClick(v, pos);
            }
        }
    }

    public interface MyItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Does not send a notify call, so rows already on screen show the new mode only when they are
     * rebound.
     */
    public void setIsCmpTeach(boolean value) {
        mIsCmpTeach = value;
    }

    public boolean isCmpTeach() {
        return mIsCmpTeach;
    }

}
