/*
 * Shows a list of files and folders, one row each with an icon, a name, a size and a checkbox.
 * getView binds each row from a FileItemEntity. Clicking the checkbox flips that entity's selected
 * flag, adds it to or removes it from selectedList, and recomputes isMultiSelected. It then
 * redraws the list. Recycled rows keep a FileItemWrapper in their tag, which looks up each child
 * view once.
 */
package com.zenvarex.etong.carnet;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvarex.etong.R;

import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter {
	private Context mContext = null;
	private ArrayList<FileItemEntity> list = null;
	/**
	 * Changes only through checkbox clicks. setList, addItem and removeItem leave it unchanged.
	 */
	public ArrayList<FileItemEntity> selectedList = null;
	/**
	 * True while selectedList is non-empty. It is recomputed after every checkbox click.
	 */
	public boolean isMultiSelected = false;

	public   FileListAdapter(Context context)	{
		mContext = context;
		list = new ArrayList<FileItemEntity>();
		selectedList = new ArrayList<FileItemEntity>();
	}

	public void addItem(FileItemEntity item) {
		list.add(item);
	}

	public void removeItem(int position) {
		list.remove(position);
	}

	public FileItemEntity getItem(int position) {
		return list.get(position);
	}

	/**
	 * Stores the caller's list itself rather than a copy, and does not refresh the view. Callers
	 * call notifyDataSetChanged afterwards.
	 */
	public void setList(ArrayList<FileItemEntity> list) {
		this.list = list;
	}

	public ArrayList<FileItemEntity> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when an item is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row=convertView;
		FileItemWrapper fileItem = null;
		if (row == null) {
			  LayoutInflater inflater = LayoutInflater.from(mContext);
			  row = inflater.inflate(R.layout.music_fileitem, parent, false);
			  fileItem = new FileItemWrapper(row);
			  row.setTag(fileItem);
		} else {
			fileItem = (FileItemWrapper) row.getTag();
		}
		try{
			if(position<list.size()){
				fileItem.getFileNameTv().setText(list.get(position).getFileName());
				// The checked state is set on every bind, because a recycled row still shows its
				// previous item's state.
				fileItem.getIsSelectedCB().setChecked(list.get(position).isSelected());
				if (list.get(position).isFile()) {
					fileItem.getFileIconIv().setImageResource(R.drawable.fe_audio);
					fileItem.getFileSizeTv().setText(FileUtil.formatFileSize(list.get(position).getFileSize()));
				}
				else {
					fileItem.getFileIconIv().setImageResource(R.drawable.fe_folder);
					fileItem.getFileSizeTv().setText("");
				}
				// The listener is replaced on every bind, so a recycled checkbox acts on the
				// position it currently shows.
				fileItem.getIsSelectedCB().setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The list may have shrunk between binding and clicking.
						if(position<list.size()){
							if(!list.get(position).isSelected()){
								list.get(position).setSelected(true);
								selectedList.add(list.get(position));
							}
							else {
								list.get(position).setSelected(false);
								// FileItemEntity does not override equals, so this removes the
								// same object by identity.
								selectedList.remove(list.get(position));
							}
							if(selectedList.size()==0) 
								isMultiSelected = false;
							else isMultiSelected = true;
							notifyDataSetChanged();
						}
					}
				});
			}
			
		} catch (Exception e) {
			Log.e("GETVIEW",e.getMessage());
		}
		return (row);
	}

	class FileItemWrapper {
		private ImageView fileIcon = null;
		private TextView fileName = null;
		private TextView fileSize = null;
		private CheckBox isSelected = null;
		View base = null;

		FileItemWrapper(View base) {
			this.base = base;
		}

		ImageView getFileIconIv() {
			if (fileIcon == null) {
				fileIcon = (ImageView) base.findViewById(R.id.iv_fileIcon);
			}
			return fileIcon;
		}

		TextView getFileNameTv() {
			if (fileName == null) {
				fileName = (TextView) base.findViewById(R.id.tv_fileName);
			}
			return fileName;
		}

		TextView getFileSizeTv() {
			if (fileSize == null) {
				fileSize = (TextView) base.findViewById(R.id.tv_fileSize);
			}
			return fileSize;
		}

		CheckBox getIsSelectedCB() {
			if (isSelected == null) {
				isSelected = (CheckBox) base.findViewById(R.id.cb_isSelected);
			}
			return isSelected;
		}
	}

	/**
	 * Inner (non-static) class, so creating one needs an adapter instance. isFile chooses between
	 * the audio icon with a formatted size and the folder icon with empty size text.
	 */
	class FileItemEntity {
		private String fileName = null;
		private String filePath = null;
		private boolean isFile = false;
		private long fileSize = 0;
		private boolean isSelected = false;

		public FileItemEntity() {
		}

		public FileItemEntity(String name, String path, boolean isFile,
				long size, boolean isSelected) {
			this.fileName = name;
			this.filePath = path;
			this.isFile = isFile;
			this.fileSize = size;
			this.isSelected = isSelected;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public boolean isFile() {
			return isFile;
		}

		public void setFile(boolean isFile) {
			this.isFile = isFile;
		}

		public long getFileSize() {
			return fileSize;
		}

		public void setFileSize(long size) {
			this.fileSize = size;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
	}
}
