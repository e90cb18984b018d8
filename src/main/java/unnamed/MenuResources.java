/*
 * Holds the application's localized menu labels, mnemonics, accelerator strings, dialog texts and
 * titles as interface constants, all read once when the interface is initialized. Each of the five
 * bundle fields is filled by its own call to Messages.getBundle, and every other constant reads
 * one key from one of them. Classes that implement the interface see these constants by their
 * simple names. Because every lookup runs during initialization, a single missing key makes
 * ResourceBundle.getString throw, initialization of the whole interface fails, and no constant
 * here becomes usable.
 */
package unnamed;

import java.util.ResourceBundle;

public interface MenuResources
{
	 /**
	  * These bundle fields must stay above every constant that reads them. An initializer that
	  * names a later field by its simple name is an illegal forward reference and will not
	  * compile.
	  */
	 public static final ResourceBundle appBundle = Messages.getBundle();
	 public static final ResourceBundle dialogBundle = Messages.getBundle();
	 public static final ResourceBundle acceleratorBundle = Messages.getBundle();
	 public static final ResourceBundle nameBundle = Messages.getBundle();
	 public static final ResourceBundle mnemonicBundle = Messages.getBundle();

	 /**
	  * Names and mnemonics come in pairs whose keys share a prefix and end in Name or Mnemonic.
	  * The mnemonic is the first character of its value, so a value such as "Open" would give 'O'.
	  */
	 public static final String openWbDocName = nameBundle.getString("openMenuItemWbDocName");
	 /**
	  * charAt(0) throws StringIndexOutOfBoundsException when a mnemonic value is empty, and that
	  * also breaks initialization of the interface. Only the first character of a longer value is
	  * kept.
	  */
	 public static final char openWbDocMnemonic = mnemonicBundle.getString("openMenuItemWbDocMnemonic").charAt(0);
	 public static final String openTextDocName = nameBundle.getString("openMenuItemTextDocName");
	 public static final char openTextDocMnemonic = mnemonicBundle.getString("openMenuItemTextDocMnemonic").charAt(0);
	 public static final String openImageName = nameBundle.getString("openMenuItemImageName");
	 public static final char openImageMnemonic = mnemonicBundle.getString("openMenuItemImageMnemonic").charAt(0);
	 public static final String saveName = nameBundle.getString("fileMenuItemSaveName");
	 public static final char saveMnemonic = mnemonicBundle.getString("fileMenuItemSaveMnemonic").charAt(0);
	 public static final String saveAsName = nameBundle.getString("fileMenuItemSaveAsName");
	 public static final char saveAsMnemonic = mnemonicBundle.getString("fileMenuItemSaveAsMnemonic").charAt(0);
	 public static final String savePageName = nameBundle.getString("fileMenuItemSavePageName");
	 public static final char savePageMnemonic = mnemonicBundle.getString("fileMenuItemSavePageMnemonic").charAt(0);
	 public static final String savePageAsName = nameBundle.getString("fileMenuItemSavePageAsName");
	 public static final char savePageAsMnemonic = mnemonicBundle.getString("fileMenuItemSavePageAsMnemonic").charAt(0);
	 /**
	  * Export and import items follow the same pattern. Their submenus get their own name and
	  * mnemonic further down.
	  */
	 public static final String exportAllPagesName = nameBundle.getString("fileMenuItemExportAllPagesName");
	 public static final char exportAllPagesMnemonic = mnemonicBundle.getString("fileMenuItemExportAllPagesMnemonic").charAt(0);
	 public static final String exportImageName = nameBundle.getString("fileMenuItemExportImageName");
	 public static final char exportImageMnemonic = mnemonicBundle.getString("fileMenuItemExportImageMnemonic").charAt(0);
	 public static final String importTextName = nameBundle.getString("importMenuItemTextName");
	 public static final char importTextMnemonic = mnemonicBundle.getString("importMenuItemTextMnemonic").charAt(0);
	 public static final String importImageName = nameBundle.getString("importMenuItemImageName");
	 public static final char importImageMnemonic = mnemonicBundle.getString("importMenuItemImageMnemonic").charAt(0);
	 public static final String importSnapshotName = nameBundle.getString("importMenuItemSnapshotName");
	 public static final char importSnapshotMnemonic = mnemonicBundle.getString("importMenuItemSnapshotMnemonic").charAt(0);
	 /**
	  * Each of these items adds two required keys to the bundle. The Word and PowerPoint items
	  * nest their keys under openMenuItemMSOffice.
	  */
	 public static final String openMSWordName = nameBundle.getString("openMenuItemMSOfficeMSWordName");
	 public static final char openMSWordMnemonic = mnemonicBundle.getString("openMenuItemMSOfficeMSWordMnemonic").charAt(0);
	 public static final String openPowerPointName = nameBundle.getString("openMenuItemMSOfficePowerPointName");
	 public static final char openPowerPointMnemonic = mnemonicBundle.getString("openMenuItemMSOfficePowerPointMnemonic").charAt(0);
	 public static final String openPDFName = nameBundle.getString("openMenuItemPDFName");
	 public static final char openPDFMnemonic = mnemonicBundle.getString("openMenuItemPDFMnemonic").charAt(0);
	 public static final String printPageName = nameBundle.getString("fileMenuItemPrintPageName");
	 public static final char printPageMnemonic = mnemonicBundle.getString("fileMenuItemPrintPageMnemonic").charAt(0);
	 public static final String pageSetupName = nameBundle.getString("fileMenuItemPageSetupName");
	 /**
	  * The mnemonic key here has a WB segment that its name key lacks. Renaming keys must
	  * therefore keep this pair distinct rather than derive one key from the other.
	  */
	 public static final char pageSetupMnemonic = mnemonicBundle.getString("fileMenuItemPageSetupWBMnemonic").charAt(0);
	 public static final String pasteMetaName = nameBundle.getString("pasteMenuItemMetaName");
	 public static final char pasteMetaMnemonic = mnemonicBundle.getString("pasteMenuItemMetaMnemonic").charAt(0);
	 /**
	  * Group, ungroup, select, back and front each have a label and mnemonic here and a separate
	  * accelerator string further down. Each of these items therefore spans three sets of keys.
	  */
	 public static final String groupName = nameBundle.getString("objectMenuItemGroupName");
	 public static final char groupMnemonic = mnemonicBundle.getString("objectMenuItemGroupMnemonic").charAt(0);
	 public static final String ungroupName = nameBundle.getString("objectMenuItemUngroupName");
	 public static final char ungroupMnemonic = mnemonicBundle.getString("objectMenuItemUngroupMnemonic").charAt(0);
	 public static final String selectName = nameBundle.getString("objectMenuItemSelectName");
	 public static final char selectMnemonic = mnemonicBundle.getString("objectMenuItemSelectMnemonic").charAt(0);
	 public static final String backName = nameBundle.getString("objectMenuItemBackName");
	 public static final char backMnemonic = mnemonicBundle.getString("objectMenuItemBackMnemonic").charAt(0);
	 public static final String frontName = nameBundle.getString("objectMenuItemFrontName");
	 public static final char frontMnemonic = mnemonicBundle.getString("objectMenuItemFrontMnemonic").charAt(0);
	 public static final String newDocName = nameBundle.getString("documentMenuItemNewName");
	 public static final char newDocMnemonic = mnemonicBundle.getString("documentMenuItemNewMnemonic").charAt(0);
	 public static final String renameName = nameBundle.getString("documentMenuItemRenameName");
	 public static final char renameMnemonic = mnemonicBundle.getString("documentMenuItemRenameMnemonic").charAt(0);
	 public static final String clearName = nameBundle.getString("documentMenuItemClearName");
	 public static final char clearMnemonic = mnemonicBundle.getString("documentMenuItemClearMnemonic").charAt(0);
	 public static final String deleteName = nameBundle.getString("documentMenuItemDeleteName");
	 public static final char deleteMnemonic = mnemonicBundle.getString("documentMenuItemDeleteMnemonic").charAt(0);
	 public static final String deletePagesName = nameBundle.getString("documentMenuItemDeletePagesName");
	 public static final char deletePagesMnemonic = mnemonicBundle.getString("documentMenuItemDeletePagesMnemonic").charAt(0);
	 public static final String followName = nameBundle.getString("documentMenuItemFollowName");
	 public static final char followMnemonic = mnemonicBundle.getString("documentMenuItemFollowMnemonic").charAt(0);
	 public static final String leadName = nameBundle.getString("documentMenuItemLeadName");
	 public static final char leadMnemonic = mnemonicBundle.getString("documentMenuItemLeadMnemonic").charAt(0);

	 /**
	  * Top-level and submenu labels use keys without the MenuItem part, for example objectMenuName
	  * and objectMenuMnemonic. Their mnemonics are cut to one character the same way.
	  */
	 public static final String objectMenuName = nameBundle.getString("objectMenuName");
	 public static final char objectMenuMnemonic = mnemonicBundle.getString("objectMenuMnemonic").charAt(0);
	 public static final String documentMenuName = nameBundle.getString("documentMenuName");
	 public static final char documentMenuMnemonic = mnemonicBundle.getString("documentMenuMnemonic").charAt(0);
	 public static final String importMenuName = nameBundle.getString("importMenuName");
	 public static final char importMenuMnemonic = mnemonicBundle.getString("importMenuMnemonic").charAt(0);
	 public static final String openMenuName = nameBundle.getString("openMenuName");
	 public static final char openMenuMnemonic = mnemonicBundle.getString("openMenuMnemonic").charAt(0);
	 public static final String exportMenuName = nameBundle.getString("exportMenuName");
	 public static final char exportMenuMnemonic = mnemonicBundle.getString("exportMenuMnemonic").charAt(0);
	 public static final String saveMenuName = nameBundle.getString("saveMenuName");
	 public static final char saveMenuMnemonic = mnemonicBundle.getString("saveMenuMnemonic").charAt(0);

	 /**
	  * Dialog texts are read through dialogBundle rather than nameBundle. They are plain strings
	  * with no charAt step, so an empty value here does not fail initialization.
	  */
	 public static final String objectOwnerLabel = dialogBundle.getString("objectIdentityOwnerLabel");
	 public static final String objectOwnerUneditableLabel = dialogBundle.getString("objectIdentityOwnerUneditableLabel");
	 public static final String selectFileHeader = dialogBundle.getString("selectFileHeader");

	 /**
	  * Undo and the edit delete item are separate from the document delete item above.
	  * editDeleteName and deleteName read different keys, and only the edit one has an accelerator
	  * below.
	  */
	 public static final String undoName = nameBundle.getString("editMenuItemUndoName");
	 public static final char undoMnemonic = mnemonicBundle.getString("editMenuItemUndoMnemonic").charAt(0);
	 public static final String editDeleteName = nameBundle.getString("editMenuItemDeleteName");
	 public static final char editDeleteMnemonic = mnemonicBundle.getString("editMenuItemDeleteMnemonic").charAt(0);

	 /**
	  * Titles come from appBundle, and these two are the only constants read through it.
	  */
	 public static final String applicationTitle = appBundle.getString("applicationTitle");
	 public static final String applicationObjectTitle = appBundle.getString("applicationObjectTitle");

	 public static final String messageHeader = dialogBundle.getString("messageHeader");

	 /**
	  * The save prompt's title, message and never-show-again label all come from dialogBundle.
	  */
	 public static final String saveWBTitle = dialogBundle.getString("saveWBTitle");
	 public static final String saveWBMessage = dialogBundle.getString("saveWBMessage");
	 public static final String saveWBNeverShowAgain = dialogBundle.getString("saveWBNeverShowAgain");

	 /**
	  * Accelerators are kept as raw strings and are not parsed here. A malformed value therefore
	  * does not stop initialization; only a missing key does.
	  */
	 public static final String openAccelerator = acceleratorBundle.getString("fileMenuItemOpenAccelerator");
	 public static final String undoAccelerator = acceleratorBundle.getString("editMenuItemUndoAccelerator");
	 public static final String editDeleteAccelerator = acceleratorBundle.getString("editMenuItemDeleteAccelerator");
	 public static final String printAccelerator = acceleratorBundle.getString("fileMenuItemPrintAccelerator");
	 public static final String saveAccelerator = acceleratorBundle.getString("fileMenuItemSaveAccelerator");
	 public static final String groupAccelerator = acceleratorBundle.getString("objectMenuItemGroupAccelerator");
	 /**
	  * Ungroup, snapshot import and save page each read two accelerator keys, one ending in Alt
	  * and one in Shift, giving two strings per action.
	  */
	 public static final String ungroupAcceleratorAlt = acceleratorBundle.getString("objectMenuItemUngroupAcceleratorAlt");
	 public static final String ungroupAcceleratorShift = acceleratorBundle.getString("objectMenuItemUngroupAcceleratorShift");
	 public static final String selectAccelerator = acceleratorBundle.getString("objectMenuItemSelectAccelerator");
	 public static final String backAccelerator = acceleratorBundle.getString("objectMenuItemBackAccelerator");
	 public static final String frontAccelerator = acceleratorBundle.getString("objectMenuItemFrontAccelerator");
	 public static final String importSnapshotAcceleratorAlt = acceleratorBundle.getString("importMenuItemSnapshotAcceleratorAlt");
	 public static final String importSnapshotAcceleratorShift = acceleratorBundle.getString("importMenuItemSnapshotAcceleratorShift");
	 public static final String savePageAcceleratorAlt = acceleratorBundle.getString("fileMenuItemSavePageAcceleratorAlt");
	 public static final String savePageAcceleratorShift = acceleratorBundle.getString("fileMenuItemSavePageAcceleratorShift");

	 /**
	  * Page up and page down each have a second accelerator key, so all four keys must exist in
	  * the bundle.
	  */
	 public static final String pageUpAccelerator = acceleratorBundle.getString("pageUpAccelerator");
	 public static final String pageUpAccelerator2 = acceleratorBundle.getString("pageUpAccelerator2");
	 public static final String pageDownAccelerator = acceleratorBundle.getString("pageDownAccelerator");
	 public static final String pageDownAccelerator2 = acceleratorBundle.getString("pageDownAccelerator2");
	 public static final String newAccelerator = acceleratorBundle.getString("fileMenuItemNewAccelerator");
}
