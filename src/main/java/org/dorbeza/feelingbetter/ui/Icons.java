/*
 * Maps each named icon to an image path under a configurable folder and hands it out as a Swing
 * ImageIcon, either at native size or scaled to a button, menu or tree size. Constants without an
 * argument derive their path from their own name; those with an argument use the given filename as
 * is. Scaled sizes come from Config but are capped by a limit picked from the screen height once,
 * when the enum class initializes, so every later lookup shares that cap.
 */
package org.dorbeza.feelingbetter.ui;

import java.awt.Toolkit;
import java.io.File;

import javax.swing.ImageIcon;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.ImageResource;
import org.dorbeza.feelingbetter.ui.generic.GenericIcons;

public enum Icons implements GenericIcons {
	app_add,
	app_apply,
	app_bug("app_open.png"),
	app_cancel,
	app_chargement("app_chargement.gif"),
	app_configure,
	app_db_commit,
	app_db_update,
	app_edit,
	app_exit,
	app_help,
	app_ok,
	app_open,
	app_preferences,
	app_print,
	app_remove,
	app_save,
	app_warning,
	app_zoom,
	arrow_back,
	arrow_collapsed,
	arrow_expanded,
	arrow_forward,
	compta,
	connect,
	cours_add,
	cours_edit,
	cours_mine,
	cours,
	cours_remove,
	cours_search,
	devis,
	eleve_actif,
	eleve_avoir,
	eleve_debit,
	eleve_nocertif,
	eleve_noforfait,
	eleve,
	eleve_search,
	facture_add,
	facture_edit,
	facture,
	facture_preview,
	fiche_add,
	fiche,
	fields_address,
	fields_cellphone,
	fields_cheque,
	fields_city,
	fields_commentaire,
	fields_creditcard,
	fields_date,
	fields_db_password,
	fields_db,
	fields_db_server,
	fields_email,
	fields_especes,
	fields_montant,
	fields_note,
	fields_password,
	fields_phone_home,
	fields_phone,
	fields_phone_work,
	fields_postcode,
	fields_reduction,
	fields_student,
	files_add,
	files,
	forfait_add,
	forfait_eleve,
	forfait_eleve_prise,
	forfait,
	forfait_preview,
	locataire("locataire.gif"),
	location_add,
	location_edit,
	location,
	other_birthday,
	other_today,
	paiement_add,
	paiement,
	personne_add,
	personne_edit,
	personne_find,
	personne_info,
	personne_password,
	personne,
	personne_remove,
	presence("app_open.png"),
	photo_add,
	professeur,
	reduc_add,
	reduc,
	salle,
	stage_add,
	stage;

	/**
	 * Per-constant field, initialised before each constructor body runs, so the constructors can
	 * build path from it; "/icons/" is the fallback handed to Config.
	 */
	private final String folder = Config.getString(Config.C.iconFolder, "/icons/");
	
	/**
	 * A compile-time constant, so it can be read inside the enum constructors even though the
	 * other static fields of an enum are only set after all constants are built.
	 */
	private static final String SEPARATOR = "__";

	private static final int SCREEN_HEIGHT = Toolkit.getDefaultToolkit().getScreenSize().height;
	/**
	 * Example: a 768-pixel-high screen falls in the second band and caps icons at iconMaxSz800,
	 * default 24; screens taller than 1024 get Short.MAX_VALUE, which leaves the configured sizes
	 * uncapped.
	 */
	private static final int ICON_MAX_SIZE = SCREEN_HEIGHT <= 600 ? Config.getInt(Config.C.iconMaxSz600, 18)
			: SCREEN_HEIGHT <= 800 ? Config.getInt(Config.C.iconMaxSz800, 24)
			: SCREEN_HEIGHT <= 900 ? Config.getInt(Config.C.iconMaxSz900, 48)
			: SCREEN_HEIGHT <= 1024 ? Config.getInt(Config.C.iconMaxSz1024, 64)
			: Short.MAX_VALUE;

	private static int treeSize(){
		return Math.min(Config.getInt(Config.C.iconTreeSize, 18),ICON_MAX_SIZE);
	}
	private static int menuSize(){
		return Math.min(Config.getInt(Config.C.iconMenuSize, 24),ICON_MAX_SIZE);
	}
	private static int buttonSize(){
		return Math.min(Config.getInt(Config.C.iconButtonSize, 48),ICON_MAX_SIZE);
	}

	private String path;

	Icons(){
		// With the default folder, app_add becomes "/icons/app_add.png"; a double underscore in a
		// name would become a subfolder.
		path = folder + name().replaceAll(SEPARATOR, File.separator) + ".png";
	}
	Icons(String filename){
		path = folder + filename;
	}
	public ImageIcon ico(){
		return ImageResource.getImageIcon(path);
	}
	@Override
	public ImageIcon buttonIco(){
		return new ImageIcon(ImageResource.getScaledImage(path,buttonSize(),buttonSize()));
	}
	@Override
	public ImageIcon menuIco(){
		return new ImageIcon(ImageResource.getScaledImage(path,menuSize(),menuSize()));
	}
	public ImageIcon treeIco(){
		return new ImageIcon(ImageResource.getScaledImage(path,menuSize(),menuSize()));
	}

	public static ImageIcon emptyButtonIco(){
		return new ImageIcon(ImageResource.getEmptyImage(buttonSize(),buttonSize()));
	}
	public static ImageIcon emptyMenuIco(){
		return new ImageIcon(ImageResource.getEmptyImage(menuSize(),menuSize()));
	}
	public static ImageIcon emptyTreeIco(){
		return new ImageIcon(ImageResource.getEmptyImage(treeSize(),treeSize()));
	}
}
