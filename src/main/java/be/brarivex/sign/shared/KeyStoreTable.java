/*
 * Shows a key store's entries in a table with alias, subject, issuer and expiry columns, where at
 * most one row can be selected. The entry list is built once, when the table is constructed, by
 * KeyStoreUtils.getTableEntries. The model reads each cell from that list whenever the table asks,
 * and getSelectedEntry maps the selected row back to its entry.
 */
package be.brarivex.sign.shared;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Table of the key entries of a key store, one selectable row each.
 */
public class KeyStoreTable extends JTable {

	private final String[] columnNames = {"Alias", "Subject", "Issuer", "Expiration"};
	private List<KeyStoreEntry> entries;

	public KeyStoreTable(KeyStore keyStore) throws KeyStoreException {
		entries = KeyStoreUtils.getTableEntries(keyStore);
		setModel(new AbstractTableModel() {
			@Override
			public String getColumnName(int col) {
				return columnNames[col];
			}

			public int getRowCount() {
				return entries.size();
			}

			public int getColumnCount() {
				return columnNames.length;
			}

			public Object getValueAt(int row, int col) {
				KeyStoreEntry entry = entries.get(row);
				try {
					switch (col) {
					case 0:
						return entry.getAlias();
					case 1:
						return entry.getSubject();
					case 2:
						return entry.getIssuer();
					case 3:
						return entry.getExpirationDate();
					}
				} catch (Exception e) {
					// A failure reading a certificate puts "??" in that one cell, so the table
					// still paints.
					return "??";
				}
				return null;
			}
		});
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * @return the selected entry, or null if no row is selected
	 */
	public KeyStoreEntry getSelectedEntry() {
		int row = getSelectedRow();
		if (row == -1)
			return null;
		// The row index is used directly as a list position; no row sorter is set, so the two
		// match.
		return entries.get(row);
	}
}
