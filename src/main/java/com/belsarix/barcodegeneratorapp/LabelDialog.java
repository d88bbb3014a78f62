/*
 * Shows a dialog for editing a label's name, price, company, colour and barcode, with a live
 * barcode preview and a type spinner. showLabelDialog inflates the labeldialog layout, prefills
 * the fields and hands control to a LabelDialogHandler. The handler revalidates the barcode text
 * on every edit, switches the preview's type when the spinner changes, and on Ok collects the
 * fields and passes them to OnLabelSaveListener. Listeners are detached both on Ok and on dismiss.
 * Errors while building or reading the dialog are swallowed, so a failure shows no dialog or sends
 * no callback.
 */
package com.belsarix.barcodegeneratorapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.belsarix.barcodegenerator.R;

public class LabelDialog {
	/**
	 * The preview gets the type before the initial code, so applyCode judges the barcode by the
	 * given type.
	 */
	public static void showLabelDialog(Context context, OnLabelSaveListener callback, String title, String name, String price, String barcode, int type, int color, String company) {
		try {
			LayoutInflater factory = LayoutInflater.from(context);
	        final View labelDialog = factory.inflate(R.layout.labeldialog, null);
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setView(labelDialog);
	        builder.setTitle(title);
	        EditText editName = labelDialog.findViewById(R.id.name);
	        editName.setText(name);
	        EditText editPrice = labelDialog.findViewById(R.id.price);
	        editPrice.setText(price);
	        EditText editCompany = labelDialog.findViewById(R.id.company);
	        editCompany.setText(company);
	        EditText editText = labelDialog.findViewById(R.id.barcodeText);
	        editText.setText(barcode);
	        LabelColorView labelColor = labelDialog.findViewById(R.id.labelcolor);
	        labelColor.setColor(color);
	        BarcodeGeneratorView barcodeGenerator = labelDialog.findViewById(R.id.barcodeGenerator);
	        barcodeGenerator.setType(type);
	        barcodeGenerator.applyCode(barcode);
			// The handler finds its views by id inside labelDialog, so it must be given the same
			// inflated view that the builder shows.
			LabelDialogHandler handler = new LabelDialogHandler(callback, labelDialog, context);
			handler.setupTypeSpinner(type);
			// Dismissal also detaches the listeners, which covers Cancel, back and outside taps,
			// where onClick never runs.
			builder.setOnDismissListener(handler);
		    builder.setPositiveButton("Ok", handler);
		    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		    AlertDialog dialog = builder.create();
		    Window window = dialog.getWindow();
		    // Asks for the keyboard to be shown with the dialog, so the name field focused after
		    // show() can be typed in at once.
		    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		    dialog.show();
		    editName.requestFocus();	
		} catch(Throwable t) { }
	}
	
	/**
	 * Ties one dialog's views together. The text watcher and the spinner feed the barcode preview,
	 * and the Ok button reads every field back. It implements three listener interfaces so that
	 * the single instance can be registered for click, selection and dismiss.
	 */
	protected static class LabelDialogHandler implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnDismissListener {

		OnLabelSaveListener callback = null;
		View dialogView = null;
		Context context = null;
		/**
		 * Calls validateBarcodeText after every edit of the barcode field.
		 */
		private TextWatcher  watcher = new BarcodeTextWatcher();
		/**
		 * Type reported to the callback. It changes only in onItemSelected, never by reading the
		 * spinner directly.
		 */
		private int selectedType = 0;


		public LabelDialogHandler(
				OnLabelSaveListener callback,
				View dialogView,
				Context context) {
			this.callback = callback;
			this.context = context;
			this.dialogView = dialogView;
		}
		
		/**
		 * Removes the watcher, the colour view's listener and the spinner's listener, so edits or
		 * selections made while the dialog closes no longer reach the preview.
		 */
		private void detachListeners() {
			try {
				getBarcodeText().removeTextChangedListener(watcher);
				watcher = null;
				LabelColorView labelColor = dialogView.findViewById(R.id.labelcolor);
				labelColor.clearListener();
				Spinner spinner = getTypeSpinner();
				spinner.setOnItemSelectedListener(null);
			} catch (Throwable t) { }
		}	
		
		public BarcodeGeneratorView getBarcodeGenerator() {
			return dialogView.findViewById(R.id.barcodeGenerator);
		}
		
		/**
		 * The watcher is attached before the spinner is filled, and the selection listener is set
		 * only after the initial selection.
		 */
		protected void setupTypeSpinner(int type) {
			EditText barcodeText = getBarcodeText();
			
			barcodeText.addTextChangedListener(watcher);
			Spinner spinner = getTypeSpinner();
			
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.types, R.layout.targetspiner);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// Types 1 to 6 select the spinner row with the same index; any other type, including 0
			// and negatives, selects row 0.
			switch(type){
			case 1:
				spinner.setSelection(1);
				break;
			case 2:
				spinner.setSelection(2);
				break;
			case 3:
				spinner.setSelection(3);
				break;
			case 4:
				spinner.setSelection(4);
				break;
			case 5:
				spinner.setSelection(5);
				break;
			case 6:
				spinner.setSelection(6);
				break;
			default:
				spinner.setSelection(0);
			}
			spinner.setOnItemSelectedListener(this);
		}
		
		public EditText getBarcodeText() {
			return dialogView.findViewById(R.id.barcodeText);
		}
		
		/**
		 * Keeps the field in step with the preview. When the text is rejected, the field is reset
		 * to the generator's codeText, so the last accepted code stays shown. setText runs this
		 * watcher again on the restored text. Setting the selection to the text length puts the
		 * cursor at the end.
		 */
		void validateBarcodeText() {
			try {
				EditText barcodeText = getBarcodeText();
				Editable editable = barcodeText.getText();
				String text = "";
				if(editable != null)
					text = barcodeText.getText().toString();
				BarcodeGeneratorView barcodeGenerator = getBarcodeGenerator();
	 			// Codes without a fixed length are checked only by isTextValid and applyCode.
	 			if(!barcodeGenerator.isFixedLenCode()) {
	 				if(barcodeGenerator.isTextValid(text)) {
	 					if(!barcodeGenerator.applyCode(text)) {
	 						text = barcodeGenerator.codeText;
	 						barcodeText.setText(text);
	 						barcodeText.setSelection(text.length());
	 						return;
	 					}
	 				} else {
						text = barcodeGenerator.codeText;
						barcodeText.setText(text);
						barcodeText.setSelection(text.length());
						return;
	 				}
	 			} else {
	 				// For fixed-length codes, overlong text is rolled back before the content
	 				// check: with a length of 13, a 14th character is undone at once.
	 				int maxLen = barcodeGenerator.getBarcodeTextLen();
	 				if(text.length() > maxLen) {
						text = barcodeGenerator.codeText;
						barcodeText.setText(text);
						barcodeText.setSelection(text.length());
						return;
	 				}
	 				if(barcodeGenerator.isTextValid(text)) {
	 					if(!barcodeGenerator.applyCode(text)) {
	 						text = barcodeGenerator.codeText;
	 						barcodeText.setText(text);
	 						barcodeText.setSelection(text.length());
	 						return;
	 					}
	 				} else {
						text = barcodeGenerator.codeText;
						barcodeText.setText(text);
						barcodeText.setSelection(text.length());
						return;
	 				}
	 			}
			} catch(Throwable t) {}
		}
		
		public Spinner getTypeSpinner() {
			return dialogView.findViewById(R.id.type);
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reads every field. An empty field becomes null, and a view that is missing leaves
			// its value null.
			try {
				if(dialogView == null) return;
		        EditText nameEdit = dialogView.findViewById(R.id.name);
		        String name = null;
		        if(nameEdit != null) {
			        name = nameEdit.getText().toString();
			        if(name.length() <= 0) {
			        	name = null;
			        }
		        }
		        EditText priceEdit = dialogView.findViewById(R.id.price);
		        String price = null;
		        if(priceEdit != null) {
			        price = priceEdit.getText().toString();
			        if(price.length() <= 0) {
			        	price = null;
			        }
		        }
		        EditText companyEdit = dialogView.findViewById(R.id.company);
		        String company = null;
		        if(companyEdit != null) {
			        company = companyEdit.getText().toString();
			        if(company.length() <= 0) {
			        	company = null;
			        }
		        }
		        EditText barcodeEdit = dialogView.findViewById(R.id.barcodeText);
		        String barcode = null;
		        if(barcodeEdit != null) {
			        barcode = barcodeEdit.getText().toString();
			        if(barcode.length() <= 0) {
			        	barcode = null;
			        }
			        // When the preview exists, its getBarcodeString replaces the typed text, even
			        // when the field was empty.
			        BarcodeGeneratorView barcodeGenerator = getBarcodeGenerator();
		        	if(barcodeGenerator != null)
		        		barcode = barcodeGenerator.getBarcodeString();
		        }
		        
		        int type = selectedType;
		        LabelColorView labelColor = dialogView.findViewById(R.id.labelcolor);
		        int color = labelColor.getColor();
		        // Detaching before the callback stops later view changes from reaching the
		        // preview. It also makes the later onDismiss call repeat the work harmlessly,
		        // because errors are swallowed.
		        detachListeners();
		        callback.onLabelSaved(name, price, barcode, type, color, company);
			} catch(Throwable t) {
				
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			detachListeners();
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try {
				BarcodeGeneratorView bg = getBarcodeGenerator();
				if(bg == null) return;
				int type = 0;
				switch(position){
				case 1:
					type = 1;
					selectedType = 1;
					break;
				case 2:
					type = 2;
					selectedType = 2;
					break;
				case 3:
					type = 3;
					selectedType = 3;
					break;
				case 4:
					type = 4;
					selectedType = 4;
					break;
				case 5:
					type = 5;
					selectedType = 5;
					break;
				case 6:
					type = 6;
					selectedType = 6;
					break;
				case 0:
					type = 0;
					selectedType = 0;
					break;
				default:
					return;
				}
				
				bg.setType(type);
			} catch(Throwable t) { }
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { 		}
		
		/**
		 * An inner class, so it can reach the handler whose field it validates.
		 */
		class BarcodeTextWatcher implements TextWatcher {

			@Override
			public void afterTextChanged(Editable s) {
				LabelDialogHandler.this.validateBarcodeText();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) { }
		}
	}

	/**
	 * Receives the saved values; name, price and company are null when left empty.
	 */
	public interface OnLabelSaveListener {
		void onLabelSaved(String name, String price, String code, int codeType, int color, String company);	
	}
}
