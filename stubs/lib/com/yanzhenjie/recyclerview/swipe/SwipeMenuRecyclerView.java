// Stand-in for the SwipeRecyclerView library's SwipeMenuRecyclerView (not served for androidx): a
// RecyclerView whose adapter's rows are each wrapped with the right-side menu built by the
// SwipeMenuCreator. Dragging a row left reveals the menu (it stays open past half its width);
// tapping a menu button calls the SwipeMenuItemClickListener with the row's adapter position.
package com.yanzhenjie.recyclerview.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public class SwipeMenuRecyclerView extends RecyclerView {
    private SwipeMenuCreator mMenuCreator;
    private SwipeMenuItemClickListener mMenuItemClickListener;

    /**
     * Only this one-argument constructor exists, so inflating this view from an XML layout fails,
     * unlike the library's view, which has the attribute-set constructors.
     */
    public SwipeMenuRecyclerView(Context context) {
        super(context);
    }

    public void setSwipeMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setSwipeMenuItemClickListener(SwipeMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter((Adapter<ViewHolder>) adapter));
    }

    /** Holds the wrapped adapter's own holder for its row. */
    private static class RowHolder extends ViewHolder {
        final ViewHolder content;

        RowHolder(View row, ViewHolder content) {
            super(row);
            this.content = content;
        }
    }

    /** Passes everything to the app's adapter and puts each of its rows into a SwipeRow. */
    private class MenuAdapter extends Adapter<ViewHolder> {
        private final Adapter<ViewHolder> inner;

        MenuAdapter(Adapter<ViewHolder> inner) {
            this.inner = inner;
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyItemMoved(fromPosition, toPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder content = inner.onCreateViewHolder(parent, viewType);
            SwipeMenu leftMenu = new SwipeMenu();
            SwipeMenu rightMenu = new SwipeMenu();
            if (mMenuCreator != null) {
                mMenuCreator.onCreateMenu(leftMenu, rightMenu, viewType);
            }
            // The creator fills leftMenu too, but the SwipeRow never receives it, so only the
            // right menu appears; the library also shows a left menu on a rightward swipe.
            return new RowHolder(new SwipeRow(parent.getContext(), content.itemView, rightMenu), content);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RowHolder row = (RowHolder) holder;
            ((SwipeRow) row.itemView).reset();
            inner.onBindViewHolder(row.content, position);
        }
    }

    /** One row: the item view with the menu buttons beside it, both moved left by a drag. */
    private class SwipeRow extends FrameLayout {
        private final View content;
        private final LinearLayout menu;
        private final int touchSlop;
        private ValueAnimator animator;
        private float offset;
        private float startOffset;
        private float downX;
        private float downY;
        private boolean dragging;

        SwipeRow(Context context, View content, SwipeMenu rightMenu) {
            super(context);
            this.content = content;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            if (lp instanceof MarginLayoutParams) {
                addView(content, new FrameLayout.LayoutParams((MarginLayoutParams) lp));
            } else if (lp != null) {
                addView(content, new FrameLayout.LayoutParams(lp));
            } else {
                addView(content, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            menu = new LinearLayout(context);
            menu.setOrientation(LinearLayout.HORIZONTAL);
            for (SwipeMenuItem item : rightMenu.items) {
                ImageView button = new ImageView(context);
                button.setScaleType(ImageView.ScaleType.CENTER);
                button.setBackgroundColor(item.backgroundColor);
                if (item.image != 0) {
                    button.setImageResource(item.image);
                }
                button.setOnClickListener(v -> {
                    if (mMenuItemClickListener != null) {
                        int position = SwipeMenuRecyclerView.this.getChildAdapterPosition(SwipeRow.this);
                        // The bridge holds only the row's adapter position, unlike the library's
                        // bridge, which also gives the tapped button's position and the menu's
                        // direction.
                        mMenuItemClickListener.onItemClick(new SwipeMenuBridge(position, this::close));
                    }
                });
                menu.addView(button, new LinearLayout.LayoutParams(item.width, item.height));
            }
            addView(menu, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            apply(offset);
        }

        /** Moves the item left by o pixels and the menu in after it. */
        private void apply(float o) {
            offset = o;
            content.setTranslationX(-o);
            menu.setTranslationX(menu.getWidth() - o);
        }

        void reset() {
            if (animator != null) {
                animator.cancel();
            }
            dragging = false;
            apply(0f);
        }

        void close() {
            settle(0f);
        }

        private void settle(float target) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(offset, target).setDuration(150);
            animator.addUpdateListener(a -> apply((Float) a.getAnimatedValue()));
            animator.start();
        }

        /** Starts a horizontal drag once the finger has moved sideways past the slop. */
        private void checkDrag(MotionEvent ev) {
            float dx = ev.getX() - downX;
            if (!dragging && menu.getWidth() > 0 && Math.abs(dx) > touchSlop
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                // A touch on one row leaves any other open row's menu open, unlike the library,
                // which closes the previously opened menu when another row is touched.
                case MotionEvent.ACTION_DOWN:
                    if (animator != null) {
                        animator.cancel();
                    }
                    downX = ev.getX();
                    downY = ev.getY();
                    startOffset = offset;
                    dragging = false;
                    // A tap on the item of an open row only closes the menu.
                    return offset > 0 && ev.getX() < getWidth() - offset;
                case MotionEvent.ACTION_MOVE:
                    checkDrag(ev);
                    return dragging;
                default:
                    return false;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    checkDrag(ev);
                    if (dragging) {
                        float o = startOffset - (ev.getX() - downX);
                        apply(Math.max(0f, Math.min(menu.getWidth(), o)));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        settle(offset > menu.getWidth() / 2f ? menu.getWidth() : 0f);
                    } else if (startOffset > 0) {
                        close();
                    }
                    dragging = false;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
