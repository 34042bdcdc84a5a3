/*
 * Small Swing tool that turns a dropped .keytab file into a Base64 string. CustomTransferHandler
 * on field1 accepts the drop and passes the file path to afterSelPath, which reads the whole file
 * and writes the encoded text into field2 for copying. The window uses absolute positioning at a
 * fixed size, and main also encodes a keytab at a fixed path and prints the result to standard
 * output.
 */
package com.quaralia.core.utils.hadoop;

import com.quaralia.core.utils.code.Base64Util;
import com.quaralia.core.utils.file.FileManagerUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

public class MainFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Drop target; a drop leaves its own text unchanged because afterSelPath writes only to
	 * field2.
	 */
	JTextField field1;
	JTextField field2;

	public MainFrame() {
		initpage();
	}

	private void initpage() {// 初始化界面
		super.setTitle("系统参数生成工具");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(700, 190);
		// 设置窗体出现的位置
		Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the 700x190 window; on a 1920x1080 screen x = (1920 - 700) / 2 = 610 and y =
		// (1080 - 190) / 2 = 445.
		int x = ((int) screensize.getWidth() - this.getWidth()) / 2;
		int y = ((int) screensize.getHeight() - this.getHeight()) / 2;
		this.setLocation(x, y);
		// With a null layout each component needs the setBounds call given below, or it has zero
		// size and does not show.
		this.setLayout(null);
		JLabel option = new JLabel("操作说明:把配置文件拖入对应的输入框即可;计算出结果后把结果的内容配置到系统参数中.");
		option.setForeground(Color.RED);
		option.setBounds(15, 10, 700, 25);
		add(option);
		JLabel lab1 = new JLabel("user.keytab:");
		lab1.setBounds(15, 35, 60, 25);
		add(lab1);
		this.field1 = new JTextField();
		field1.setBounds(75, 35, 500, 25);
		field1.setDragEnabled(true);
		// Replacing the handler routes drops through importData instead of the default text paste.
		field1.setTransferHandler(new CustomTransferHandler());
		add(field1);
		JLabel lab2 = new JLabel("结果:");
		lab2.setBounds(15, 70, 60, 25);
		add(lab2);
		this.field2 = new JTextField();
		field2.setBounds(75, 70, 500, 25);
		add(field2);
	}

	class CustomTransferHandler extends TransferHandler {
		private static final long serialVersionUID = 1L;

		@Override
		public int getSourceActions(JComponent c) {
			return TransferHandler.COPY_OR_MOVE;
		}

		@Override
		public Transferable createTransferable(JComponent c) {
			return new StringSelection(((JTextComponent) c).getSelectedText());
		}

		@Override
		public void exportDone(JComponent c, Transferable t, int action) {
			// After a move-drag the selected text is removed from the source; a copy leaves it in
			// place.
			if (action == TransferHandler.MOVE) {
				((JTextComponent) c).replaceSelection("");
			}
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canImport(TransferSupport ts) {
			// Accepts any drop on a text component whatever the flavor; the data is examined only
			// in importData.
			return ts.getComponent() instanceof JTextComponent;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean importData(TransferHandler.TransferSupport ts) {
			try {
				DataFlavor[] lst = ts.getTransferable().getTransferDataFlavors();
				if (lst.length == 0)
					return false;
				// Only the first offered flavor is read. Of a List only the first entry is used,
				// and a non-File value (plain text, say) is ignored but still reported as imported.
				Object val = ts.getTransferable().getTransferData(lst[0]);
				if (val instanceof List) {
					List list = (List) val;
					if (list.size() > 0) {
						val = list.get(0);
					}
				}
				if (val instanceof File) {
					afterSelPath((JTextField) ts.getComponent(), ((File) val).getPath());
				}
			} catch (UnsupportedFlavorException e) {
				// Errors while reading the transferred data or the dropped file reject the drop.
				return false;
			} catch (IOException e) {
				return false;
			}
			return true;
		}
	}

	private void afterSelPath(JTextField field, String path) throws IOException {
		int dotIndex = path.lastIndexOf(".");
		// A path without a dot gives an empty extension, and the match is case-sensitive, so a
		// file ending in .KEYTAB is ignored.
		String endWith = dotIndex < 0 ? "" : path.substring(dotIndex);
		if (".keytab".equals(endWith)) {
			FileInputStream fis = new FileInputStream(path);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n = 0;
			// Reads 4 KB chunks until read returns -1, so the whole file is collected before
			// encoding.
			while (-1 != (n = fis.read(buffer))) {
				output.write(buffer, 0, n);
			}
			fis.close();
			field2.setText(Base64Util.encode(output.toByteArray()));
			field2.requestFocus();
		}
	}

	public static void main(String args[]) {
		MainFrame frame = new MainFrame();
		frame.setVisible(true);
		// 之后是生成的动作
		byte[] bts = FileManagerUtil.getContentFromSystem("C:\\Users\\sampleuser\\Desktop\\ker\\user.keytab");
		// Runs right after the window is shown and separately from it, printing the same encoding
		// a drop would produce.
		System.out.println(Base64Util.encode(bts));
	}
}
