/*
 * Shows the stored barcode lines as a numbered list. The user can delete single entries after
 * confirming, and saving rewrites the barcode data from the entries that remain. onCreate loads
 * the raw lines into list and their count into count, then builds display strings for an
 * ArrayAdapter. Item clicks open a delete dialog that updates list, count, the adapter and bEdit
 * together. onClick checks bEdit to decide whether leaving needs a confirmation, and the options
 * menu offers delete-all or restore through DataFileClass, each of which closes the activity.
 */
package jp.co.obrilia.SmartScanUPLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class DataEditActivity extends Activity implements View.OnClickListener{
	private TextView    lblTitle;
	private TextView    lblBottom;

	private Button		btnSave;
	private Button		btnCancel;
	
	Context					context;

	DataFileClass		fileClass;
	
	/**
	 * Set once any row has been deleted; the save and cancel buttons ask for confirmation only
	 * when it is true.
	 */
	public boolean		bEdit;
	/**
	 * Raw comma-separated lines from GetBarcodeList, with the barcode as the first field and the
	 * quantity as the second; ListView positions match indexes here.
	 */
	public List 		list;
	
	/**
	 * Line count returned by GetBarcodeList, decremented on each deletion; it bounds both click
	 * handling and the save loop, so it must stay in step with list.
	 */
	int count;
		     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);			//タイトルnon

        final ListView lv = new ListView(this);
        RelativeLayout layout = new RelativeLayout(this);   
        layout.setBackgroundColor(Color.DKGRAY);
        setContentView(layout);
        
        context = this;
        
        bEdit = false;

        ViewControlClass vc = new ViewControlClass(this);

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
        		.getDefaultDisplay();
        int spx = disp.getWidth()/24;

        fileClass = new DataFileClass(this);
        
        fileClass.GetGoodsList();

        list = new ArrayList();
        count = fileClass.GetBarcodeList(list);
        
        ArrayList<String> mStrings = new ArrayList<String>();
        
        for(int i=0; i < list.size(); i++){
        	String strData = (String)list.get(i);
     		String[] barData = strData.split(",");

     		// For example "4901234567890,3" at index 0 becomes "1 4901234567890 数量:" followed by
     		// IntToPriceStr(3); a missing or non-numeric second field leaves the quantity at 1.
     		String str = String.format("%d",(i+1));
    		
     		str += " " + barData[0];
     		int num = 1;
     		try{
     			num = Integer.parseInt(barData[1]);
     		}catch(Exception exp){
     			
     		}
    		str += " 数量:" + 	fileClass.IntToPriceStr(num)
    				+ "\n";
    		
    		mStrings.add(str);
        }

        ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
        		this, 
        		android.R.layout.simple_list_item_1,
        		mStrings);

        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(
				new ListView.OnItemClickListener() {
					
					public void onItemClick(AdapterView<?> parent,
			                                View view,
			                                final int position,
			                                long id) {
						 // Positions at or beyond count are ignored, so the handler only indexes
						 // entries list still holds.
						 if ((position >= 0) && (position < count)) {
							 
				                 // The display string is captured now because the adapter removes
				                 // by value; the leading row number keeps each string distinct.
				                 final String item = (String) lv.getItemAtPosition(position);
				                 
					             String[] strArray = ((String)list.get(position)).split(",");
					             String strMsg = "データ:" + strArray[0] + "を削除しますか？";
					             final String strMsg2 = "データ:" + strArray[0] + "を削除しました。";

				                 AlertDialog.Builder ad = new AlertDialog.Builder(context);
				                 ad.setMessage(strMsg)
				                 .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			                         @Override
			                         public void onClick(DialogInterface dialog, int which) {
			                        	 dialog.dismiss();
			                        	 
			                        	 // list and the adapter shrink together so that later
			                        	 // positions still refer to the same line in both.
			                        	 list.remove(position);
			                        	 
			                        	 count--;
			                        	 
			                        	 ArrayAdapter mAdapter = (ArrayAdapter)lv.getAdapter();
			                        	 mAdapter.remove(item);
			                        	 
			                        	 showToast(context, "Data=" + strMsg2);
			                        	 
			                        	 // Marks the data as changed so that leaving through save
			                        	 // or cancel goes through a dialog.
			                        	 bEdit = true;
			                         }
			                         
			                     })
				                 .setNegativeButton("No", new DialogInterface.OnClickListener() {
			                         @Override
			                         public void onClick(DialogInterface dialog, int which) {
			                        	 dialog.dismiss();
			                         }
			                     })
				                 .setCancelable(true)
				                 .show();
						}
                 }
            }
        );
    	
        //TextView
        lblTitle = new TextView(this);
        lblTitle.setId(99);
        lblTitle.setText("バーコードデータの編集");
        lblTitle.setTextSize(18);
        lblTitle.setBackgroundColor(Color.LTGRAY);
		lblTitle.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams param99 = createParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.addView(lblTitle,param99);
		
    	// The list sits below the title (id 99), and its 70-pixel bottom margin leaves room for
    	// the buttons pinned to the parent bottom.
    	lv.setId(1);
    	lv.setBackgroundColor(Color.BLACK);
    	RelativeLayout.LayoutParams param1 = 
    			createParam(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	param1.bottomMargin = 70;
    	param1.addRule(RelativeLayout.BELOW, 99);
    	layout.addView(lv,param1);

        //Button
        btnSave = new Button(this);
        btnSave.setId(2);
		btnSave.setTextSize(18);
        btnSave.setText("保存");
        btnSave.setOnClickListener(this);    
		RelativeLayout.LayoutParams param2 = createParam(vc.cbtnWidth, vc.btnHeight);
		// For ALIGN_PARENT_BOTTOM the non-zero 1 acts as true; save lines up with the title's
		// right edge and cancel with its left edge.
		param2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		param2.addRule(RelativeLayout.ALIGN_RIGHT, 99);
        layout.addView(btnSave,param2);


        //Button
        btnCancel = new Button(this);
        btnCancel.setId(3);
		btnCancel.setTextSize(18);
        btnCancel.setText("ｷｬﾝｾﾙ");
        btnCancel.setOnClickListener(this);    
		RelativeLayout.LayoutParams param3 = createParam(vc.cbtnWidth, vc.btnHeight);
		param3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		param3.addRule(RelativeLayout.ALIGN_LEFT, 99);
        layout.addView(btnCancel,param3);

    }
    
    private RelativeLayout.LayoutParams	createParam(int W, int H){
        return 
        new RelativeLayout.LayoutParams(W, H);  
    }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		 
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// The back key never reaches super.dispatchKeyEvent, so default back handling does not
        	// run; the result is false for ACTION_DOWN and true for other actions, and the screen
        	// is left through the buttons or menu.
        	return (event.getAction() != KeyEvent.ACTION_DOWN);
        default:
        	return super.dispatchKeyEvent(event);
        }
	}

	@Override
	public void onClick(View _v) {
		// With edits, cancel asks before discarding them; without edits it closes at once, just as
		// save does when nothing was deleted.
		if (_v == btnCancel){
        	if(bEdit){
       	 		AlertDialog.Builder ad = new AlertDialog.Builder(this);

       	 		ad.setMessage("編集を破棄して終了しますか？")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                   	 	dialog.dismiss();
            			finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                   	 	dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
        	}else{
       			finish();
        	}
        }else if (_v == btnSave){
        	if(bEdit == false){
        		finish();
    		}else{
    			AlertDialog.Builder ad = new AlertDialog.Builder(this);

       	 		ad.setMessage("編集を保存して終了しますか？")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                   	 	dialog.dismiss();
                   	 try {
                   		 // MoveBarcodeFile runs first, then each line below count is appended with
                   		 // a trailing carriage return, so the data is rebuilt from the edited
                   		 // list; getBytes uses the platform default charset.
                   		 fileClass.MoveBarcodeFile();
                   		
		    			    for(int i=0; i<count; i++){
		    			        String strData = (String)list.get(i) + "\r";
		    			        byte[] byteData = strData.getBytes();
		    			        fileClass.AddBarcodeFile(byteData);
		    			    }
		    		    
		    		    finish();
		    		} catch (Exception ex) {
		    			Log.e("debug","debug onClick Save ex=" + ex.toString());
		    		}
                   		finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                   	 	dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    		}
        }
	}

	public static void showToast(Context _context, String _str){
		Toast.makeText(_context, _str, Toast.LENGTH_SHORT).show();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0,0,0,"全削除");
        menu.add(0,1,0,"リストア");
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
        	// With no barcode lines there is nothing to delete, so the screen closes right after
        	// the toast.
        	if(fileClass.GetBarcodeListCount() == 0){
            	showToast(this,"バーコードデータがありません！");
            	
            	finish();
	    	}else{
	        	 AlertDialog.Builder ad = new AlertDialog.Builder(this);

	        	 ad.setMessage("全てのデータを削除しますか？")
	             .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int which) {
	                	 dialog.dismiss();
	                	 
	                	 // Delete-all consists of this single call, the same call save makes
	                	 // before appending the kept lines.
	                	 fileClass.MoveBarcodeFile();
	                	 
	                	 showToast(context,"全てのデータを削除しました！");
	                	 
	                	 finish();
	                 }
	             })
	             .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                 @Override
	                 public void onClick(DialogInterface dialog, int which) {
	                	 dialog.dismiss();
	                 }
	             })
	             .setCancelable(true)
	             .show();
		    }
            return true;
        case 1:
    		AlertDialog.Builder ad = new AlertDialog.Builder(this);
    		
    		ad.setMessage("データをリストアしますか？")
    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            	
            	// A false result is reported as a missing backup file; in either case the activity
            	// then closes.
            	if (fileClass.RestoreBarcodeFile() == false){
            		showToast(context,"バックアップファイルがありません！");
            	}else{
            		showToast(context,"データをリストアしました！");
            	}
            	
            	finish();
			}
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setCancelable(true)
        .show();
            return true;
        }

        // Item ids other than 0 and 1 are not handled here.
        return false;
    }
}
