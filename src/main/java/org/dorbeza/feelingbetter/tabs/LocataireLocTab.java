/*
 * Room-rental tab for one renter: a balance box, a table of the renter's past rentals and a form
 * to edit or add one. The UI is built lazily on the first select, which then binds the renter's id
 * into the form and the table. Selecting a row loads that rental into the form for update. Each
 * change of room, dates, days or times calls propertyChange. It splits each rented day's time into
 * day and evening minutes at a configured hour, prices them at weekday or weekend rates, and
 * writes back the hours and the amount.
 */
package org.dorbeza.feelingbetter.tabs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.dorbeza.feelingbetter.io.Config;
import org.dorbeza.feelingbetter.io.db.Col;
import org.dorbeza.feelingbetter.io.db.Query;
import org.dorbeza.feelingbetter.io.db.TableView;
import org.dorbeza.feelingbetter.model.CoursHelper;
import org.dorbeza.feelingbetter.model.autogen.Locataire;
import org.dorbeza.feelingbetter.model.autogen.Location;
import org.dorbeza.feelingbetter.model.autogen.Salle;
import org.dorbeza.feelingbetter.ui.Icons;
import org.dorbeza.feelingbetter.ui.components.QueryComboBox;
import org.dorbeza.feelingbetter.ui.components.QueryTable;
import org.dorbeza.feelingbetter.ui.components.TableForm;
import org.dorbeza.feelingbetter.ui.components.ViewProvider;
import org.dorbeza.feelingbetter.ui.components.specific.BalanceBox;
import org.dorbeza.feelingbetter.ui.components.specific.DevisFacturePanel;
import org.dorbeza.feelingbetter.ui.generic.ComponentFactory;
import org.dorbeza.feelingbetter.ui.generic.UIHelper;

public class LocataireLocTab extends Box implements AutoGenSubTab<Locataire>, ComponentFactory.InitialUpdate,
    TableView.QueryTableListener, ListSelectionListener, PropertyChangeListener {
  /**
   * The renter currently shown. setP sets it, and valueChanged reuses it when a blank row clears
   * the form's renter id.
   */
  protected Locataire p;

  private BalanceBox bb;

  private QueryTable table;
  protected final TableForm<Location> form = Location.getForm();

  /**
   * Ensures the UI is built only once, on the first select.
   */
  private boolean initialized = false;
  private Action updateAction;
  private Action insertAction;

  public LocataireLocTab() {
    super(BoxLayout.PAGE_AXIS);
    setName(getClass().getSimpleName());
    // The actions are created here, before createUI puts them on buttons.
    updateAction = form.setUpdateAction(Icons.facture_edit, -1);
    insertAction = form.setInsertAction(Icons.personne_add, -1, false);
  }

  private void createUI() {

    bb = new BalanceBox(getName());
    super.add(bb);

    JComponent currentFBox = Box.createVerticalBox();
    currentFBox.setBorder(new TitledBorder("Achats déjà effectués"));
    List<Col> colsToDisplay = Arrays.asList(Col.nom, Col.debut, Col.fin, Col.jours, Col.debut_heure, Col.fin_heure,
        Col.nb_heures, Col.montant, Col.commentaire, Col.ctime);
    table = new QueryTable(null, colsToDisplay, Query.locationsPers);
    table.getSelectionModel().addListSelectionListener(this);
    table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    Action devisFactureAction = new DevisFacturePanel.CreateDevisFactureAction(table);
    currentFBox.add(table.headerPanel(true, true, true, devisFactureAction));
    super.add(currentFBox);

    // The renter id and quote id are held by SimpleNVMC components instead of the form's usual
    // editors; setP fills the renter id.
    form.put(Col.id_personne, new ComponentFactory.SimpleNVMC<>());
    form.put(Col.id_devis, new ComponentFactory.SimpleNVMC<>());
    // Defaults are filled before the listeners below are attached, so filling them starts no price
    // computation.
    form.fillWithDefault();

    // Any change to the room, dates, days or times reruns propertyChange.
    form.addValueChangedListener(Col.id_salle, this);
    form.addValueChangedListener(Col.debut, this);
    form.addValueChangedListener(Col.fin, this);
    form.addValueChangedListener(Col.jours, this);
    form.addValueChangedListener(Col.debut_heure, this);
    form.addValueChangedListener(Col.fin_heure, this);

    form.initialUpdate();
    JComponent nouveauFBox = form.getPanel(form.new CustomizedInterface(Arrays.asList("Date", "Début", "Fin"), Col.debut,
        Col.fin), form.new CustomizedInterface(Arrays.asList("Heure", "Début", "Fin"), Col.debut_heure, Col.fin_heure));
    super.add(nouveauFBox);

    // On rajoute les boutons.
    super.add(UIHelper.createHBox(new JButton(updateAction), new JButton(insertAction)));

    super.add(Box.createVerticalGlue());
    // The comment field is emptied after each insert.
    form.emptyFieldsAfterInsert(Col.commentaire);
  }

  public void setP(Locataire p) {
    this.p = p;
    // Presetting the renter id makes an inserted rental belong to this renter.
    form.setValue(Col.id_personne, p.id_personne);
  }

  @Override
  public void select(Locataire pers) {

    // The first select builds the UI; later calls only rebind the renter.
    if (!initialized) {
      initialUpdate();
    }
    setP(pers);
    // The balance is shown for the renter's person record.
    bb.select(pers.personne);
    table.setParams(p.id_personne);
  }

  @Override
  public void deselect() {

  }

  @Override
  public void tableChanged(TableView.QueryTableEvent evt) {

  }

  @Override
  public void initialUpdate() {
    initialized = true;
    createUI();
  }

  protected static String toPercent(float val) {
    // The cast truncates: 0.256 gives "25%".
    return (int) (val * 100) + "%";
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // The selected row is -1 when the selection is cleared, and the form then keeps its content.
    if (table.getSelectedRow() != -1) {
      form.setToUpdate(table.getSelectedObject(Location.factory));
      // The blank insert row loads a new Location: it is still this renter's.
      if (form.getValue(Col.id_personne) == null)
        setP(p);
    }
  }

  public void propertyChange(PropertyChangeEvent evt) {
    Date begin = (Date) form.getValue(Col.debut);
    Date end = (Date) form.getValue(Col.fin);

    // On active ou pas le champ des jours
    ((ViewProvider) form.get(Col.jours)).getView().setEnabled(begin == null || !begin.equals(end));

    String joursRaw = (String) form.getValue(Col.jours);
    // instances gives the rented dates from begin to end on the days listed in joursRaw; when it
    // is null the computation stops and hours and amount stay as they were.
    Set<Date> daysRented = CoursHelper.instances(begin, end, joursRaw);
    System.out.format("✕✕✕✕✕✕> nbDaysRented(%s,%s,%s)=%s\n", begin, end, joursRaw, daysRented == null ? "null" : daysRented
        .size());
    if (daysRented == null)
      return; // stop here

    // With no room selected there are no tariffs, so nothing is computed.
    Salle s = ((QueryComboBox) form.get(Col.id_salle)).getSelectedObject(Salle.factory);
    if (s == null)
      return; // stop here

    Date beginTime = (Date) form.getValue(Col.debut_heure);
    Date endTime = (Date) form.getValue(Col.fin_heure);
    long beginMinutes = minutesSinceMidnight(beginTime);
    long endMinutes = minutesSinceMidnight(endTime);
    // An end before the beginning is past midnight, on the next day: 01:00 counts as 1500.
    if (endMinutes < beginMinutes)
      endMinutes += 24 * 60;
    // Evening starts at the configured hour, with 19 passed as the default: 19 × 60 = 1140
    // minutes.
    long nightFallMinutes = 60 * Config.getInt(Config.C.heureDebutSoiree, 19);

    System.out.format("beginMinutes=%d (%dh); endMinutes=%d (%dh)\n", beginMinutes, beginMinutes / 60, endMinutes,
        endMinutes / 60);

    // Example: 18:00 to 21:00 (1080 to 1260) with evening at 1140 gives 60 day minutes and 120
    // evening minutes; 20:00 to 22:00 gives -60 day minutes, clamped to 0 below, and 120 evening
    // minutes.
    long dayMinutes = Math.min(nightFallMinutes, endMinutes) - beginMinutes;
    long nightMinutes = endMinutes - Math.max(beginMinutes, nightFallMinutes);
    System.out.format("dayMinutes=%d (%dh); nightMinutes=%d (%dh)\n", dayMinutes, dayMinutes / 60, nightMinutes,
        nightMinutes / 60);

    if (dayMinutes < 0)
      dayMinutes = 0;
    if (nightMinutes < 0)
      nightMinutes = 0;

    // calculate as hours to compute total
    BigDecimal total = B(0L);
    // Total hours over all days: 180 minutes a day for 3 days gives 540 / 60 = 9.
    BigDecimal nbHours = B((dayMinutes + nightMinutes) * daysRented.size()).divide(B(60L), MathContext.DECIMAL64);
    for (Date day : daysRented) {
      System.out.format(">>Day %s", day);

      // Each day is priced per hour, at weekend rates on Saturday and Sunday and at weekday rates
      // otherwise; e.g. 60 day minutes at 20 an hour gives 20.
      BigDecimal hourPrice = isWeekEnd(day) ? s.tarif_wke_ht : s.tarif_sem_ht;
      BigDecimal dayPrice = hourPrice.multiply(B(dayMinutes)).divide(B(60L), MathContext.DECIMAL64);
      System.out.format("dayHourPrice=%.2f; dayPrice=%.2f\n", hourPrice, dayPrice);

      hourPrice = isWeekEnd(day) ? s.tarif_wke_soir_ht : s.tarif_sem_soir_ht;
      BigDecimal nightPrice = hourPrice.multiply(B(nightMinutes)).divide(B(60L), MathContext.DECIMAL64);
      System.out.format("nightHourPrice=%.2f; nightPrice=%.2f\n", hourPrice, nightPrice);

      total = total.add(dayPrice).add(nightPrice);
    }

    // Reached only when dates, days and room all gave a result.
    form.setValue(Col.nb_heures, nbHours);
    form.setValue(Col.montant, total);
  }

  public static long minutesSinceMidnight(Date d) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    // Only the time of day counts, read in the default time zone; e.g. 14:30 gives 870.
    return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
  }

  public static BigDecimal B(double n) {
    // BigDecimal(double) keeps the exact binary value, so B(0.1) is slightly above 0.1, while
    // B(long) is exact.
    return new BigDecimal(n);
  }

  public static BigDecimal B(long n) {
    return new BigDecimal(n);
  }

  public static Date min(Date d1, Date d2) {
    // For equal dates, min returns d1 and max returns d2.
    return d1.after(d2) ? d2 : d1;
  }

  public static Date max(Date d1, Date d2) {
    return d1.after(d2) ? d1 : d2;
  }

  public static boolean isWeekEnd(Date d) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    // The weekday is read in the default calendar and time zone.
    return (Arrays.asList(Calendar.SATURDAY, Calendar.SUNDAY)).contains(c.get(Calendar.DAY_OF_WEEK));
  }

  public static long minutesBetween(Date begin, Date end) {
    long diff = end.getTime() - begin.getTime();
    // Integer division truncates toward zero, so two dates 90 seconds apart give 1.
    long diffMinutes = diff / (60 * 1000);
    return diffMinutes;
  }
}
