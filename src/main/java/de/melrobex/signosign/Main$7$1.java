package de.melrobex.signosign;

/**
 * Callback that runs copyFileToArchiv with the values captured by Main$7.
 */
class Main$7$1 implements Runnable {
	final Main$7 this$1;
	Main$7$1(Main$7 iobjCallback) {
		this$1 = iobjCallback;
	}
	public void run() {
		// All arguments come from the final fields of the enclosing Main$7 instance.
		this$1.this$0.copyFileToArchiv(this$1.val$document, this$1.val$path, this$1.val$name, this$1.val$fileArchivTyp);
	}
}
