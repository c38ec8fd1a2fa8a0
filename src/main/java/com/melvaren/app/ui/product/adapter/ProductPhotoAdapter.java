package com.melvaren.app.ui.product.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvaren.app.catering.R;
import com.melvaren.app.util.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述：商品照片, 最多5张; 已有照片之后是一个添加位
 */
public class ProductPhotoAdapter extends RecyclerView.Adapter<ProductPhotoAdapter.PhotoHolder> {

    private static final int MAX_PHOTOS = 5;

    public interface OnPhotoClickListener {

        /**
         * @param position 照片位置0-4
         */
        void onPhotoClick(int position);
    }

    private final Context context;
    /**
     * 已保存的照片名(String)或新照片(File)
     */
    private final List<Object> photos = new ArrayList<>();
    private OnPhotoClickListener listener;

    public ProductPhotoAdapter(Context context, ArrayList<String> photoNames) {
        this.context = context;
        photos.addAll(photoNames);
    }

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    public void setPhoto(int slot, File file) {
        if (slot < photos.size()) {
            photos.set(slot, file);
        } else {
            photos.add(file);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return Math.min(photos.size() + 1, MAX_PHOTOS);
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoHolder(LayoutInflater.from(context).inflate(R.layout.item_product_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(final PhotoHolder holder, int position) {
        if (position >= photos.size()) {
            holder.imageView.setImageResource(R.drawable.icon_photo_add);
        } else if (photos.get(position) instanceof File) {
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(((File) photos.get(position)).getPath()));
        } else {
            ImageLoader.display(context, (String) photos.get(position), holder.imageView, R.drawable.icon_product_default);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoClick(holder.getAdapterPosition());
                }
            }
        });
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;

        PhotoHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.product_photo_iv);
        }
    }
}
