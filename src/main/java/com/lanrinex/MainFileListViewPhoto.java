/*
 * Lists the photos that the app keeps in its picture folder and lets the user open, share or
 * delete them. On Android Q and above the list comes from MediaStore image rows whose
 * RELATIVE_PATH equals MainProtocol.MEDIASTORE_FILE_PATH_PHOTO. Below Q it comes from listing the
 * folder mRoot under the public Pictures directory. onResume and every delete call
 * insertQueryDataToListView, which replaces the static marItem list and its adapter and then
 * queues each name through addItems, where a delayed runnable appends it. A click opens
 * MainPhotoView, a long click sends the photo to a share chooser, and a swipe asks for
 * confirmation before deleteDir2 removes the file, with a system consent round trip through
 * onActivityResult when MediaStore refuses the delete.
 */
package com.lanrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class MainFileListViewPhoto extends Fragment {
    /**
     * Holds the instance most recently built by onCreateView. It is static, like the list fields
     * below, so that the static addItems and other callers can reach the current list without a
     * reference to the fragment.
     */
    public static MainFileListViewPhoto activity;
    public static ListView mListView;
    public static MyListAdapter mMyAdapte;
    /**
     * This list is replaced, not cleared, on every refresh. A delayed runnable from addItems
     * appends to whichever list this field holds when the runnable runs.
     */
    public static ArrayList<MyItem> marItem;
    /**
     * The last MyItem that addItems created. Each new row overwrites it.
     */
    public static MyItem items;

    /**
     * Set in onCreateView. The MediaStore queries and deletes use it, so none of those paths may
     * run before the view is created.
     */
    private static Context mContext;
    View mView;
    private String dirPath; //Source file path
    /**
     * mRoot is set only below Q and only when external storage is mounted. Otherwise it stays
     * null, and the pre-Q code paths then list, open or delete nothing useful.
     */
    private String mRoot, mRoot2; //Current absolute path
    private Uri mDeleteUri; // The photo waiting on the user's consent to delete it
    private LayoutInflater mInflater;
    private static boolean mLockListView; // Lock the ListView
    static WifiManager wifiManager;

    /**
     * Compared against the compareType argument of sortFileList. A value that matches neither
     * constant makes every pair compare equal, so the array keeps its order.
     */
    public int COMPARETYPE_NAME = 0; //Sort by file name (ascending order)
    public int COMPARETYPE_DATE = 1; //Sort by last modified time

    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        activity = this;
        MainActivity.currentclassNum = 4;
        mContext = getContext();

        getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);

        mView = inflater.inflate(R.layout.activity_filelistview5, container, false);

        // Below Q the app makes sure its photo folder exists before anything lists it. From Q on,
        // MediaStore paths are used instead and no folder is created here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String dirLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                        MainProtocol.EXTERNAL_FILE_PATH_PHOTO;
                File folder = new File(dirLocation);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
        }

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        MainFreeView.freeviewstop_flag = 1;

        mListView = mView.findViewById(R.id.moreList);
        marItem = new ArrayList<MyItem>();
        mLockListView = true;
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The adapter starts over an empty list. Rows only appear once onResume calls
        // insertQueryDataToListView.
        mMyAdapte = new MyListAdapter( getContext(), R.layout.activity_fileview_item, marItem);
        mListView.setAdapter(mMyAdapte);
        mMyAdapte.notifyDataSetInvalidated();
        Collections.sort(marItem, myComparator);

        //Touch event when deleting an item
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(mListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row can be swiped. The swipe itself never deletes anything,
                        // because it only opens the confirmation dialog.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        for (int position : reverseSortedPositions) {
                            // The last character is cut, which strips the "1" flag that getItem
                            // appends to the name. The deletion itself waits for the dialog's
                            // positive button.
                            String removefilename = (String)listView.getAdapter().getItem(position);
                            removefilename = removefilename.substring(0, removefilename.length() - 1);

                            DialogSimple(removefilename);
                        }
                        // marItem is not changed here, so a swiped row stays in the list until a
                        // confirmed delete triggers a refresh.
                        mMyAdapte.notifyDataSetChanged();
                    }
                });
        mListView.setOnTouchListener(touchListener);
        mListView.setOnScrollListener(touchListener.makeScrollListener());
        mMyAdapte.notifyDataSetChanged();

        // Open the photo when clicking on the list
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> o, View v, int position, long id) {
                // Same cut as in onDismiss: getItem returns the file name with the one-character
                // flag string appended.
                String fileName = (String) o.getAdapter().getItem(position);
                fileName = fileName.substring(0, fileName.length() - 1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Finds the MediaStore row whose DISPLAY_NAME equals the tapped name inside
                    // the app's photo folder. The first match opens and the loop stops. If the
                    // cursor is null or no row matches, nothing opens.
                    Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns._ID },
                        MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                        new String[]{MainProtocol.MEDIASTORE_FILE_PATH_PHOTO},
                        MediaStore.MediaColumns.DISPLAY_NAME + " ASC");

                    if (cursor != null) {
                        while (cursor.moveToNext()) { // 하나씩 이동하면서 읽는다
                            if (fileName.compareTo(cursor.getString(0)) == 0) {
                                Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(1) + "");
                                Intent intent = new Intent(getContext(), MainPhotoView.class);
                                // On Q and above the "filename" extra holds a content URI string.
                                // Below Q it holds a file path, so MainPhotoView receives two
                                // different forms under one key.
                                intent.putExtra("filename", imageUri.toString());
                                startActivity(intent);
                                break;
                            }
                        }
                        cursor.close();
                    }
                } else {
                    Intent intent = new Intent(getContext(), MainPhotoView.class);
                    // mRoot and the name are joined by plain string concatenation, so whether a
                    // separator appears between them depends on the end of the photo path
                    // constant.
                    intent.putExtra("filename", mRoot + fileName);
                    startActivity(intent);
                }
            }
        });

        // Share the photo on long click
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> o, View v, int position, long id) {
                String fileName = (String) o.getAdapter().getItem(position);
                fileName = fileName.substring(0, fileName.length() - 1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Uses the same folder and name lookup as the click handler. The row's _ID
                    // becomes the content URI that is shared, together with read permission for
                    // the receiving app.
                    Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns._ID },
                        MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                        new String[]{MainProtocol.MEDIASTORE_FILE_PATH_PHOTO},
                        MediaStore.MediaColumns.DISPLAY_NAME + " ASC");

                    if (cursor != null) {
                        while (cursor.moveToNext()) { // 하나씩 이동하면서 읽는다
                            if (fileName.compareTo(cursor.getString(0)) == 0) {
                                Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(1) + "");
                                Intent send = new Intent(Intent.ACTION_SEND);
                                // Grants read access on the content URI to the app chosen in the
                                // chooser. Without it, the receiver could not open the MediaStore
                                // item.
                                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                send.setType("image/*");
                                send.putExtra(Intent.EXTRA_STREAM, imageUri);
                                Intent chooserIntent = Intent.createChooser(send, "");
                                startActivity(chooserIntent);
                            }
                        }
                        cursor.close();
                    }
                } else {
                    File file = new File(mRoot, fileName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri uri = FileProvider.getUriForFile(mContext, "com.lanrinex.fileprovider", file);
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        send.setType("image/*");
                        send.putExtra(Intent.EXTRA_STREAM, uri);
                        Intent chooserIntent = Intent.createChooser(send, "");
                        startActivity(chooserIntent);
                    } else {
                        // Before N a plain file URI can be shared directly, so no permission flag
                        // is added.
                        Uri fileUri = Uri.fromFile(file);
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("image/*");
                        send.putExtra(Intent.EXTRA_STREAM, fileUri);
                        Intent chooserIntent = Intent.createChooser(send, "");
                        startActivity(chooserIntent);
                    }
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        // Repeats the mount and folder check so that mRoot is set only when the folder is usable.
        // On Q and above mRoot stays null, which insertQueryDataToListView tolerates because it
        // ignores rootpath there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                mRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                        MainProtocol.EXTERNAL_FILE_PATH_PHOTO;
                File folder = new File(mRoot);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
            }
        }

        // Used to turn Wi-Fi off on exit
        wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return mView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * One list row. sCustId is the file's display name and sCustId2 is the flag string from
     * addItems, which is always "1" in the calls shown.
     */
    public static class MyItem {
        String sCustId;
        String sCustId2;

        MyItem(String sCustId, String sCustId2){
            this.sCustId = sCustId;
            this.sCustId2 = sCustId2;
        }
    }

    /**
     * Adapter over a list it is given and does not copy. addItems appends to that same list and
     * calls notifyDataSetChanged, which is how new rows show up.
     */
    class MyListAdapter extends BaseAdapter {
        Context cContext;
        LayoutInflater lInflater;
        ArrayList<MyItem> alSrc = null;
        int layout;

        public MyListAdapter(Context context, int alayout, ArrayList<MyItem> aarSrc) {
            cContext = context;
            lInflater = (LayoutInflater) cContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            alSrc = aarSrc;
            layout = alayout;
        }


        public int getCount() {

            // The count follows the backing list, so it grows as the delayed addItems runnables
            // run.
            return alSrc.size();
        }

        public Object getItem(int position) {
            // Returns the name and flag joined, for example "IMG_01.jpg" plus "1" gives
            // "IMG_01.jpg1". This is why every caller cuts off the last character.
            return alSrc.get(position).sCustId + alSrc.get(position).sCustId2;
        }

        public long getItemId(int position) {

            // The id is just the position, so ids are not stable across refreshes.
            return position;
        }

        //각 항목의 뷰 생성
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View view;
            if (convertView == null) {
                // Reuses the recycled row view when one is offered and only inflates a new one
                // otherwise.
                view = lInflater.inflate(layout, parent, false);
            } else {
                view = convertView;
            }

            TextView tvCustId = (TextView) view.findViewById(R.id.tvCoustId);
            tvCustId.setText(alSrc.get(position).sCustId);

            TextView tvCustId2 = (TextView) view.findViewById(R.id.tvCoustId2);
            tvCustId2.setText(alSrc.get(position).sCustId2);

            // The flag text is set but hidden with GONE, so it takes no space in the row.
            view.findViewById(R.id.tvCoustId2).setVisibility(View.GONE);

            // INVISIBLE, unlike GONE, keeps the send button's space in the layout, so row text
            // stays aligned with layouts that show it.
            view.findViewById(R.id.sendBtn).setVisibility(View.INVISIBLE);

            return view;
        }

    }    // END OF class MyListAdapter extends BaseAdapter {

    /**
     * Shows a confirmation dialog. Only the positive button deletes fileName through deleteDir2,
     * and cancelling leaves the file in place.
     */
    private void DialogSimple(String fileName){
        final String strNegative = getResources().getString(R.string.action_cancel);
        final String strPositive = getResources().getString(R.string.action_remove);
        final String strMessage = getResources().getString(R.string.file_remove_quest);
        // The dialog is built on MainActivity.context, not on this fragment's context.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.context);
        // setCancelable(false) means back or an outside tap cannot close the dialog. Only one of
        // the two buttons ends it.
        dialog.setMessage(strMessage)
                .setCancelable(false)
                .setPositiveButton(strPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteDir2(fileName);
                    }
                })
                .setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        // The title reuses the remove button's text rather than a separate string.
        alertDialog.setTitle(strPositive);
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();

    }

    /**
     * On Android Q and above, deleting media this app does not own throws
     * RecoverableSecurityException. The user is then asked to allow the delete through the system
     * IntentSender, with request code 0, and onActivityResult retries the delete once allowed.
     * Any other SecurityException is rethrown unchecked.
     */
    private void removeFile(Uri uri) {
        try {
            mContext.getContentResolver().delete(uri, null, null);
        } catch (SecurityException error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (error instanceof RecoverableSecurityException) {
                    RecoverableSecurityException exception = (RecoverableSecurityException) error;
                    IntentSender intentSender = exception.getUserAction().getActionIntent().getIntentSender();
                    // The URI is stored before the consent screen opens because onActivityResult
                    // has no other way to know which item to retry.
                    mDeleteUri = uri;

                    try {
                        startIntentSenderForResult(intentSender, 0, null,
                                0, 0,
                                0, null);
                    } catch (IntentSender.SendIntentException e) {

                        // If the consent screen cannot be launched, the exception is only printed,
                        // and the file stays both on disk and in the list.
                        e.printStackTrace();
                    }

                } else {
                    // A SecurityException that offers no user action cannot be recovered here, so
                    // it is wrapped and thrown unchecked.
                    throw new RuntimeException(error.getMessage(), error);
                }
            } else {
                throw new RuntimeException(error.getMessage(), error);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The user allowed the delete that removeFile asked for. onResume then refreshes the list.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && mDeleteUri != null) {
            removeFile(mDeleteUri);
        }
    }

    /**
     * path is a bare display name, not a full path. Below Q it is resolved against mRoot, and on Q
     * and above it is matched against DISPLAY_NAME.
     */
    public void deleteDir2(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns._ID,},
                MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                new String[]{MainProtocol.MEDIASTORE_FILE_PATH_PHOTO},
                MediaStore.MediaColumns.DISPLAY_NAME + " ASC");

            if (cursor != null) {

                while (cursor.moveToNext()) {// 하나씩 이동하면서 읽는다
                    // Only the first row whose name matches is deleted, because the loop breaks
                    // after it. If no row matches, nothing is removed, but the list is still
                    // refreshed below.
                    if (path.compareTo(cursor.getString(0)) == 0) {
                        // Builds the URI by joining the collection URI, a slash and the _ID text.
                        // This gives the same form as withAppendedPath in the click handler.
                        String abspath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + cursor.getString(1);
                        Uri uri = Uri.parse(abspath);
                        removeFile(uri);
                        break;
                    }
                }
                cursor.close();
            }
        } else {
            File delfile = new File(mRoot, path);
            // The boolean result is ignored. The refresh that follows lists the files actually on
            // disk, so a failed delete simply leaves the row in place.
            delfile.delete();
        }
        // This refresh runs right after the delete request. An item waiting on the user's consent
        // stays listed until the refresh in onResume that follows onActivityResult.
        insertQueryDataToListView(mRoot);
    }

    public void insertQueryDataToListView(String rootpath){
        // A new list is started, and the adapter built below wraps it. Runnables that addItems
        // queued before this point still append to the list marItem holds when they run, which is
        // this new one.
        marItem = new ArrayList<MyItem>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + " = ?",
                new String[]{MainProtocol.MEDIASTORE_FILE_PATH_PHOTO},
                MediaStore.MediaColumns.DISPLAY_NAME + " ASC");

            if (cursor != null) {

                while (cursor.moveToNext()) {// 하나씩 이동하면서 읽는다
                    // Rows are queued in the query's DISPLAY_NAME ascending order. Every addItems
                    // call posts with the same 100 ms delay, so they run in the order posted.
                    addItems(cursor.getString(0), 1);
                }
                cursor.close();
            }
        } else {
            // populate the mlistView
            // rootpath is null when storage was not mounted, and the list then stays empty.
            File[] files = rootpath == null ? null : new File(rootpath).listFiles();
            if (files != null) {
                files = sortFileList(files, COMPARETYPE_DATE);
                Arrays.sort(files);
                for (File file : files) {
                    addItems(file.getName(), 1);
                }
            }
        }

        // The adapter is attached while the new list is still empty. The rows appear about 100 ms
        // later as the queued runnables run.
        mMyAdapte = new MyListAdapter( getContext(), R.layout.activity_fileview_item, marItem);
        mListView.setAdapter(mMyAdapte);
        mMyAdapte.notifyDataSetChanged();
    }

    //Sort files by name or by last modified time
    public File[] sortFileList(File[] files, final int compareType) {
        // Sorts the given array in place and returns that same array. Both keys are compared as
        // strings with String.compareTo, so with names, for example, "B.jpg" sorts before "a.jpg"
        // because uppercase letters have lower character codes.
        Arrays.sort(files, new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {

                String compareStr1 = "";
                String compareStr2 = "";

                if (compareType == COMPARETYPE_NAME) {
                    compareStr1 = ((File)object1).getName();
                    compareStr2 = ((File)object2).getName();
                } else if (compareType == COMPARETYPE_DATE) {
                    compareStr1 = ((File)object1).lastModified()+"";
                    compareStr2 = ((File)object2).lastModified()+"";
                }
                return compareStr1.compareTo(compareStr2);
            }
        });
        return files;
    }

    //Retrieve all files under a specific directory
    private void getDir(String dirPath)
    {
        //path to the source folder
        File f = new File(dirPath);

        // list the contents of the folder
        File[] files = f.listFiles();
        if (files != null) {
            files = sortFileList(files, COMPARETYPE_DATE);
        } else {
            return;
        }

        int size = files.length;
        for (int i=0; i < size; i++)
        {
            addItems(files[i].getName(), 1);
        }

    }

    /**
     * Can be called from static code because it touches only static fields. The new Handler is
     * bound to the calling thread's Looper, so this must be called on a thread that has one, such
     * as the main thread.
     */
    public static void addItems(final String filename, final int filech) {
        mLockListView = true;

        Runnable addLine = new Runnable() {
            public void run() {
                // The flag is stored as text, so a filech of 1 becomes "1". That is the single
                // trailing character that click, share and swipe cut from getItem's result.
                items = new MainFileListViewPhoto.MyItem(filename,String.valueOf(filech));
                marItem.add(items);
                // Notifies whichever adapter mMyAdapte holds when the runnable runs. After a
                // refresh, that is the adapter wrapping the new list.
                mMyAdapte.notifyDataSetChanged();
                mLockListView = false;
            }
        };
        // Add the item after a short delay
        Handler handler = new Handler();
        handler.postDelayed(addLine, 100);
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    public void myOnKeyDown(int keyCode) {
        // Only back and home are handled. Any other key code does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final String strTitle = getResources().getString(R.string.app_exit);
            final String strMessage = getResources().getString(R.string.app_exit_quest);

            final String strPositive = getResources().getString(R.string.action_yes);
            final String strNegative = getResources().getString(R.string.action_no);

            android.app.AlertDialog.Builder alert_confirm = new android.app.AlertDialog.Builder(MainActivity.context);
            alert_confirm.setTitle(strTitle).setMessage(strMessage).setPositiveButton(strPositive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tell the device the app is quitting
                            MainProtocol.CNSSimpleIndex end = new MainProtocol.CNSSimpleIndex();
                            end.setIndex(0);
                            MainProtocol.send(MainProtocol.NAT_CMD_NET_CONNECT_STATE3, end.getBytes(), -1);

                            try {
                                // The socket and streams are closed only when a socket exists. An
                                // IOException from any close skips the remaining closes and is
                                // only printed.
                                if (MainProtocol.mSock != null) {
                                    MainProtocol.mSock.close();
                                    MainProtocol.m_out_stream.close();
                                    MainProtocol.m_in_stream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Blocks the calling thread for 100 ms between closing the link and
                            // changing Wi-Fi.
                            SystemClock.sleep(100);

                            if (wifiManager!=null) {
                                if (wifiManager.isWifiEnabled()) {
                                    wifiManager.setWifiEnabled(false);

                                }
                            }
                            // Ends the process outright, so no further lifecycle callbacks of this
                            // fragment run.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).setNegativeButton(strNegative, null).show();
        }
        else if ( keyCode == KeyEvent.KEYCODE_HOME ) {
            // The home key ends the process at once, without a dialog and without the network
            // shutdown steps used for back.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void onResume() {

        dirPath = Environment.getExternalStorageDirectory()+MainProtocol.EXTERNAL_FILE_PATH_PHOTO;

        // onCreateView has already run before this point, so mRoot is set for the pre-Q listing
        // when storage is mounted.
        insertQueryDataToListView(mRoot);

        super.onResume();
    }

    private static final Comparator myComparator = new Comparator() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Object object1, Object object2) {
            return 0;
        }

    };
}
