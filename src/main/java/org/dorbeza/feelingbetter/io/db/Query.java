/*
 * Defines the application's named SELECT statements against a MySQL schema. Each constant holds
 * one of three things: a fixed SQL string, a list of elements assembled by
 * DatabaseHelper.buildQuery, or a table-and-join description turned into SQL by
 * TableView.selectSmartQuery. getQuery builds the text on first use and caches it in the constant
 * until dropCache clears it. Each constant also records the tables it reads, so a caller can
 * register a TableView listener and then run the query as a prepared statement through
 * DatabaseHelper. A constant that extends another one inherits that constant's tables.
 */
package org.dorbeza.feelingbetter.io.db;

import static org.dorbeza.feelingbetter.io.db.Col.*;
import static org.dorbeza.feelingbetter.io.db.DatabaseConstants.DAY_OCT_1ST;
import static org.dorbeza.feelingbetter.io.db.DatabaseConstants.DAY_SEP_1ST;
import static org.dorbeza.feelingbetter.io.db.DatabaseConstants.LIMIT;
import static org.dorbeza.feelingbetter.io.db.TableView.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorbeza.feelingbetter.io.db.transport.Datasource;
import org.dorbeza.feelingbetter.model.PaiementHelper;
import org.dorbeza.feelingbetter.model.autogen.Achat;
import org.dorbeza.feelingbetter.model.autogen.Eleve;
import org.dorbeza.feelingbetter.model.autogen.Locataire;
import org.dorbeza.feelingbetter.model.autogen.Location;
import org.dorbeza.feelingbetter.model.autogen.Personne;
import org.dorbeza.feelingbetter.model.autogen.Presence;
import org.dorbeza.feelingbetter.model.autogen.ProduitDesc;
import org.dorbeza.feelingbetter.model.autogen.Salle;

public enum Query implements Datasource.Select {

    /**
     * Takes the table name as its single parameter and counts that table's columns in the catalog
     * schema.
     */
    columnCount("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS"
            + " WHERE TABLE_SCHEMA='" + DatabaseConstants.CATALOG + "' AND TABLE_NAME=?"),
    columnsList("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
            + " WHERE TABLE_SCHEMA='" + DatabaseConstants.CATALOG + "' AND TABLE_NAME=?"),

    /** columns that have to be given on insertion (no auto increment, no timestamp default) */
    columnsInsert(columnsList.query+" AND EXTRA != 'auto_increment'"
            + " AND (COLUMN_DEFAULT IS NULL OR COLUMN_DEFAULT NOT IN ('CURRENT_TIMESTAMP', 'current_timestamp()'))"),
    /**
     * Reads columnsList.query directly; this works because columnsList is declared above and is
     * already built from its fixed string.
     */
    columnsPrimary(columnsList.query+" AND COLUMN_KEY='PRI'"),
    /**
     * Returns only the non-key columns of the named table, the complement of columnsPrimary.
     */
    columnsSelect(columnsList.query+" AND COLUMN_KEY!='PRI' "),


    /**
     * A single table with an empty join list goes through selectSmartQuery as an inner-join select
     * of that table alone.
     */
    personneS(personne),
    persDetail("SELECT * FROM " + personne + " WHERE " + id_personne + " = ?"),
    /**
     * Returns only the id and the joined "nom prenom", both under display aliases.
     */
    persDetailS("SELECT p."+id_personne+" AS 'N°', " +
            "CONCAT(p."+nom+",' ',p."+prenom+") AS 'Nom Prénom'" +
            " FROM " + personne + " p WHERE " + id_personne + " = ?"),
    persSearch(VarArgs.varArgs, "SELECT * FROM ", personne, " WHERE CONCAT(", nom, ",' ',", prenom,
            ") LIKE CONCAT( '%', ( @filter := ? ), '%' )", " OR ", id_personne, " LIKE @filter"),

    /** Professeur agregates personne and prof */
    professeurS(id_personne, personne, professeur),
    /**
     * The suffix refers to alias f, so it depends on the built professeurS select giving
     * professeur that alias.
     */
    profActive(professeurS, " WHERE f.actif IS true"),
    @Deprecated profDetail(professeurS, " WHERE " + id_personne + " = ?"),

    /**
     * The placeholder sits between two '%' literals, so the value may appear anywhere in the full
     * name. Ascending actif puts false rows before true ones.
     */
    profSrch(professeurS, " WHERE CONCAT(p."+nom+",' ',p."+prenom+")" + " LIKE '%' ? '%'" +
            " ORDER BY f."+actif+", p."+nom+", p."+prenom + LIMIT),

    /**
     * The three extra personne joins are LEFT JOINs, so an eleve without a sponsor, spouse or
     * parent still appears. The matching CONCAT then yields NULL.
     */
    eleveS(VarArgs.varArgs, "SELECT ", Personne.dummy, Eleve.dummy,
            ", CONCAT( parrain.nom,' ', parrain.prenom) AS ", _nom_parrain.getUserFriendly(),
            ", CONCAT(conjoint.nom,' ',conjoint.prenom) AS ", _nom_conjoint.getUserFriendly(),
            ", CONCAT( parent.nom ,' ', parent .prenom) AS ", _nom_parent.getUserFriendly(),
            "      FROM ", personne, " p INNER JOIN ", eleve,
            " e ON (p."+id_personne+"= e."+id_personne+")",
            " LEFT JOIN ", personne, " parrain  ON e.", id_parrain, " = parrain.", id_personne,
            " LEFT JOIN ", personne, " conjoint ON e.", id_conjoint, " = conjoint.", id_personne,
            " LEFT JOIN ", personne, " parent   ON e.", id_parent, " = parent.", id_personne),

    /**
     * Computes the balance as payments minus purchases. UNION ALL keeps repeated amounts: payments
     * of 100 and 100 with a purchase of 150 sum to 50, whereas UNION would merge the two 100 rows
     * and give -50. The LEFT JOIN keeps eleves with neither, and their sum is NULL.
     */
    elevesBal(
            "SELECT p.*, e.*, " +
                    "SUM(montant)" +
            "       FROM " + personne + " p" +
            " JOIN " + eleve + " e USING (id_personne)" +
            " LEFT JOIN (" +
            "   ( SELECT id_personne AS 'pers', montant from paiement )" +
            "   UNION ALL" +
            "   ( SELECT id_personne AS 'pers', -montant from achat )" +
            "  ) t ON t.pers = p.id_personne" +
            " GROUP BY p.id_personne" +
            " ORDER BY ctime"+
            LIMIT
    ),

    @Deprecated elevesTop100(eleveS, " ORDER BY mtime DESC"+LIMIT),

    /** search for an exact eleve code (and for parent/sponsor codes) */
    eleveCodeSrch(eleveS, " WHERE p.id_personne LIKE ( @filter := ? )"
            + " OR e.id_parrain LIKE @filter OR e.id_conjoint LIKE @filter OR e.id_parent LIKE @filter"),

    /** search for the prefix of the fname or lname */
    eleveNomBegSrch(eleveS, " WHERE p.nom LIKE ( @filter := ? '%' ) "
            + "OR p.prenom LIKE @filter"),
    /** search anywhere in the full name */
    eleveNomAnySrch(eleveS, " WHERE CONCAT(p.nom,' ',p.prenom)"+" LIKE '%' ? '%'"),
    /** search anywhere in the full name of the eleve or of the related sponsor, spouse or parent */
    eleveSocialSrch(eleveS, " WHERE CONCAT(p.nom,' ',p.prenom) LIKE ( @filter := '%' ? '%' )"
            + " OR CONCAT(parrain .nom,' ',parrain .prenom) LIKE @filter"
            + " OR CONCAT(conjoint.nom,' ',conjoint.prenom) LIKE @filter"
            + " OR CONCAT(parent  .nom,' ',parent  .prenom) LIKE @filter"),
    /** search everyone whose full name fits the given REGEXP */
    eleveNomRgxSrch(eleveS, " WHERE CONCAT(p."+nom+",' ',p."+prenom+") REGEXP ?"),

    /**
     * Compares day and month separately, so the birth year is ignored and a 29 February birth only
     * matches in years that have that date.
     */
    persBirthday(VarArgs.varArgs,
            "SELECT p.", nom, ", p.", prenom, ", p.", naissance, " FROM ", personne, " p",
            " WHERE DAYOFMONTH(p.", naissance, ") = DAYOFMONTH(CURDATE())",
            "   AND MONTH(p.", naissance, ") = MONTH(CURDATE())"),
    /**
     * COUNT always returns exactly one row, 0 when the id is not an eleve.
     */
    isEleve("SELECT COUNT(*) FROM " + eleve + " WHERE id_personne=?"),
    isProf("SELECT COUNT(*) FROM " + professeur + " WHERE id_personne=?"),
    /**
     * MAKEDATE takes a day of the year. The result is 1 when today lies between day DAY_SEP_1ST of
     * the year before etudiant's year and day DAY_OCT_1ST of etudiant's year, and NULL when
     * etudiant is NULL.
     */
    isStudent("SELECT CURDATE() BETWEEN MAKEDATE(YEAR(etudiant)-1," + DAY_SEP_1ST + ") AND MAKEDATE(YEAR(etudiant)," + DAY_OCT_1ST + ") FROM"
            + " " + eleve + " WHERE id_personne=?"),

    produitS(produit_desc),
    produitDetail(produitS, " WHERE id_produit = ?"),
    /**
     * fin >= CURDATE() keeps a product whose end date is today.
     */
    produitsValides(produitS, " WHERE fin>=CURDATE() ORDER BY " + type + "," + nom_produit),
    /**
     * The parameter goes through LIKE, so it may carry wildcards.
     */
    produitsValidesType(produitS, " WHERE fin>=CURDATE() AND type LIKE ?"),

    packageS(id_produit, produit_desc, package_desc),
    /**
     * Built from a plain string, so no tables are recorded and listen registers nothing for this
     * constant.
     */
    packageDetail(package_desc.getSelectQ()
            + " WHERE id_produit = ?"),
    packagesValides(packageS, " WHERE "
            + "d."+fin+">=CURDATE() ORDER BY ctime"),
    packagesValidesType(packageS, " WHERE "
            + "d."+fin+">=CURDATE() AND d.type LIKE ?"+
            " ORDER BY ctime"),

    /**
     * false selects inner joins, with one join element for each table after the first, in order.
     */
    achatS(new Object[]{id_produit, id_personne},
            new TableView[]{achat, produit_desc, personne}),
    achatsProd(id_produit, achat, produit_desc),
    /**
     * The discount text is 100*(1 - montant/prix), rounded. A prix of 200 with a montant of 150
     * gives "25% : " followed by the reductions column.
     */
    achatsPers(VarArgs.varArgs,
            "SELECT ", Achat.dummy, ProduitDesc.dummy, ", ", nom_devis.as("v"),
            ",", nom_facture.as("u"),
            ", CONCAT(ROUND(100*(1-(h.montant/d.prix)),0),'% : ',",
            "        h.reductions) AS '", _reductions, "'", " FROM ", achat, " h",
            " INNER JOIN ", produit_desc, " d USING (", id_produit, ")",
            " LEFT JOIN ", devis, " v USING (", id_devis, ")",
            " LEFT JOIN ", facture, " u USING (", id_facture, ")",
            " WHERE h.", id_personne, " = ?"),
    /**
     * Appends with AND because achatsPers already ends in a WHERE clause; the type becomes the
     * second parameter.
     */
    achatsPersType(achatsPers, " AND type = ?"),

    /** all produit bought during a period */
    achatsCompta(achatsProd, " WHERE h."+ctime+" BETWEEN ? AND ?"),

    /**
     * Returns rows, not a count; a person counts as inscribed when at least one 'I' purchase
     * covers NOW().
     */
    isInscrit("SELECT * FROM " + achat + " JOIN " + produit_desc + " USING (" + id_produit + ")"
            + " WHERE " + id_personne + "=? AND type='I' AND NOW() BETWEEN debut AND fin"),

    /** list all inscriptions whose period includes the start of the given forfait */
    allInscrForPack(
            "SELECT inscr.* FROM "+produit_desc+" forf CROSS JOIN "+produit_desc+" inscr"+
                    " WHERE forf.id_produit = ?" +
                    " AND inscr.type = 'I'" +
                    " AND forf.debut BETWEEN inscr.debut AND inscr.fin"),

    /**
     * The parameters are the person id, then the forfait id. A row comes back when that person
     * bought an 'I' product whose period contains the forfait's start date.
     */
    isInscrForPack(
            "SELECT * FROM " + achat + " a CROSS JOIN " + produit_desc + " inscr USING (id_produit)" +
                    " INNER JOIN "+produit_desc+" forf" +
                    " WHERE a.id_personne = ?" +
                    " AND forf.id_produit = ?" +
                    " AND inscr.type = 'I'" +
                    " AND forf.debut BETWEEN inscr.debut AND inscr.fin"
    ),

    forfaitsPers(achatsPers, " AND type = 'F'"),

    /**
     * id_achat <=> NULL is 1 when no purchase is linked, so ordering by bought lists presences
     * that have a purchase first. The WHERE keeps unlinked presences, plus linked ones whose
     * instance falls within the purchase's period.
     */
    carteForPresenceSLenient(VarArgs.varArgs,
            "SELECT *, ", id_achat, " <=> NULL AS bought",
            " FROM ", TableView.presence, " n LEFT JOIN ", achat, " h USING (", id_achat, ")",
            " WHERE ", id_presence, " = ? AND (h.", id_achat, " IS NULL OR n.", instance, " BETWEEN h.", debut, " AND h.", fin, ")",
            " ORDER BY bought"),
    carteForStageInstanceStrict(VarArgs.varArgs,
            "SELECT *", " FROM ", TableView.presence,
            " INNER JOIN ", stage, " USING (", id_cours,
            " INNER JOIN ", achat, " USING (", id_achat, ")",
            " AND n.", instance, " BETWEEN h.", debut, " AND h.", fin,
            " ORDER BY "),

    /**
     * MAX returns a single row whose value is NULL when the person has no inscription.
     */
    finInscrit("SELECT MAX(fin) FROM "+achat+" JOIN "+produit_desc
                    + " USING ("+id_produit+")"
                    + " WHERE id_personne=? AND type='I'"),
    
    reductionS(reduction),
    reducCumul("SELECT * FROM " + reduction + " WHERE " + cumulable + " = TRUE"),

    categorieS(categorie),
    disciplineS(discipline),
    stageS_(stage),
    /**
     * Reuses the built stageS_ text and relies on that select calling stage j.
     */
    stageS(VarArgs.varArgs, stageS_, " ORDER BY j.", ctime, " DESC"),

    /**
     * true selects left joins. The four join elements pair with categorie, discipline, professeur
     * and stage, the tables after cours.
     */
    coursS(true, new Object[]{id_categorie, id_discipline, "ON c.id_professeur = f.id_personne", "USING (id_stage)"},
            new TableView[]{cours, categorie, discipline, professeur, stage}),
    /**
     * Uses <=, so a cours ending today appears both here and in coursValid.
     */
    coursPast(coursS, " WHERE " + fin + " <= CURDATE()"),
    coursValid(coursS, " WHERE CURDATE() BETWEEN " + debut + " AND " + fin),
    /**
     * Uses >=, so a cours starting today also appears in coursValid.
     */
    coursFuture(coursS, " WHERE " + debut + " >= CURDATE()"),
    coursStage(coursS, " WHERE " + fin + " >= CURDATE() AND " + id_stage + " IS NOT NULL"),

    /**
     * Extends coursValid, whose WHERE is already present, so it appends with AND. It matches when
     * jours contains the weekday name that MySQL returns for today.
     */
    coursToday(coursValid, " AND " + jours + " LIKE CONCAT('%',DAYNAME(CURDATE()),'%')"),
    /**
     * Narrows coursToday further to cours whose hours contain the current time.
     */
    coursNow(coursToday, " AND " + "CURTIME() BETWEEN " + debut_heure + " AND " + fin_heure),
    coursName(coursS, " WHERE c."+nom_cours+" LIKE '%' ? '%'"),
    coursDetail(coursS, " WHERE id_cours = ?"),
    coursForStage(coursS, " WHERE " + id_stage + " = ?"),

    /**
     * Groups one eleve's presences per cours, giving the attendance count and the latest presence
     * time.
     */
    coursEleve(VarArgs.varArgs,
            "SELECT ", id_cours, nom_cours, ", COUNT(*) AS 'Présences'",
            ", MAX(presence.", ctime, ") AS 'Dernière le :'",
            " FROM ", TableView.presence, " INNER JOIN ", cours, " USING (", id_cours, ")",
            " WHERE ", id_eleve, " = ? GROUP BY ", id_cours, " ORDER BY ", debut),

    /** the ids of the categorie and of the discipline have to be given, each is matched against the regex of
     * the packages */
    packagesCatDis(VarArgs.varArgs,
            "SELECT ", nom_produit, regex_categorie, regex_discipline,
            " FROM " + produit_desc, " d",
            " LEFT JOIN ", package_desc, " k USING (id_produit)",
            " CROSS JOIN ", categorie, " g ON (g.", id_categorie, " = ?)",
            " CROSS JOIN ", discipline, " y ON (y.", id_discipline, " = ?)",
            " WHERE ( g.", nom_categorie, " REGEXP k.", regex_categorie, " <=> 0 ) IS FALSE",
            " AND ( y.", nom_discipline, " REGEXP k.", regex_discipline, " <=> 0 ) IS FALSE"
    ),
    /** Query all the cours_modif. */
    cours_modifS(cours_modif),
    /** Query the modification of a given cours instance. */
    cours_modifFor(cours_modifS, " WHERE i."+id_cours+" = ? AND i."+instance+" = ?"),

    /** Query all the presence with their eleves, cours and achats */
    presenceS(true, new Object[]{
            "ON n.id_eleve = p.id_personne", id_personne, id_cours, id_achat, id_produit
    },
            new TableView[]{TableView.presence, personne, eleve, cours, achat, produit_desc}
    ),

    /** Query the list of students for a given cours instance */
    presencesCours(VarArgs.varArgs,
            "SELECT * FROM ", TableView.presence, " n",
            " INNER JOIN ", personne, " p ON n.", id_eleve, " = p.", id_personne,
            " INNER JOIN ", eleve, " e USING (", id_personne, ")",
            " INNER JOIN ", cours, " c USING (", id_cours, ")",
            " LEFT JOIN ", achat, " h USING (", id_achat, ")",
            " LEFT JOIN ", produit_desc, " d USING (", id_produit, ")",
            " WHERE " + id_cours + " = ?" + " AND " + instance + " = ?"),

    /**
     * Links each presence to its product through id_forfait rather than through an achat.
     */
    presencesE(true,
            new Object[]{"USING(id_cours)", "ON n.id_forfait = d.id_produit"},
            new TableView[]{TableView.presence, cours, produit_desc}
    ),

    /**
     * The product is reached through the achat, so a presence without a purchase keeps NULL
     * product columns. The newest instance comes first.
     */
    presencesEleve(VarArgs.varArgs,
            "SELECT ", Presence.dummy, ", c.", nom_cours, " AS '", _nom_cours.getUserFriendly(), "'",
            ", d.", nom_produit, " AS '", _nom_package.getUserFriendly(), "'",
            ", d.", ctime, " AS '", _bought_time.getUserFriendly(), "'",
            " FROM ", TableView.presence, " n",
            " LEFT JOIN ", cours, " c USING (", id_cours, ")",
            " LEFT JOIN ", achat, " h USING (", id_achat, ")",
            " LEFT JOIN ", produit_desc, " d ON h.", id_produit, " = d.", id_produit,
            " WHERE n.id_eleve = ? ORDER BY n." + instance + " DESC"
    ),

    /**
     * BETWEEN includes both bounds, which are given as the two parameters.
     */
    presencesCompta(presenceS, " WHERE n."+ctime+" BETWEEN ? AND ?"),

    /**
     * The lecon subquery keeps distinct (cours, instance) pairs, so a lesson counts once however
     * many students attended. IFNULL credits a replacement teacher when cours_modif names one.
     * Three lessons at a montant_paye of 40 give 3 and 120.
     */
    profsCompta(VarArgs.varArgs,
            "SELECT", " CONCAT(p.", nom, ",' ',p.", prenom, ") AS 'Professeur',",
            " c.", nom_cours, " AS 'Cours',", " COUNT(*) AS 'Cours donnés',",
            " COUNT(*) * c.", montant_paye, " AS 'Montant du'",
            " FROM ", cours, " c", " INNER JOIN ( SELECT DISTINCT ", id_cours, instance,
            " FROM ", TableView.presence, " n", " WHERE n.", instance, " BETWEEN ? AND ? ) lecon",
            " ON lecon.", id_cours, " = c.", id_cours,
            " LEFT JOIN ", cours_modif + " i",
            " ON i.", id_cours, " = c.", id_cours, " AND i.", instance, " = lecon.", instance,
            " INNER JOIN ", professeur, " f",
            " ON IFNULL(i.", id_remplacant, ",c.", id_professeur, ") = f.", id_personne,
            " INNER JOIN ", personne, " p USING (", id_personne, ")",
            " GROUP BY f.", id_personne, ", c.", id_cours, "",
            " ORDER BY Professeur, ", nom_cours),
    profsComptaDraft(VarArgs.varArgs,
            "SELECT", " CONCAT(p.", nom, ",' ',p.", prenom, ") AS 'Professeur',", " c.", nom_cours, " AS 'Cours'",
            " COUNT (*) AS 'Cours donnés',", " FROM ...", "GROUP BY ..."),

    /**
     * Joins personne with locataire on id_personne.
     */
    locataireS(id_personne, personne, locataire),
    /**
     * Ordered by full name, descending, and capped by LIMIT.
     */
    locataireSrch(locataireS, " WHERE ( @nonpre := CONCAT(p."+nom+",' ',p."+prenom+")) LIKE ( @filter := '%' ? '%' )"
            + " ORDER BY CONCAT(p."+nom+",' ',p."+prenom+") DESC" + LIMIT),
    
    salleS(salle),
    /**
     * false selects inner joins between location, salle, personne and locataire.
     */
    locationS(false, new Object[]{id_salle,
            id_personne,
            id_personne},

            new TableView[]{location, salle, personne, locataire}
            ),

    locationsPersN(VarArgs.varArgs, "SELECT ", Location.dummy, Salle.dummy, Personne.dummy, Locataire.dummy,
            ", ", nom_devis, nom_facture,
            ", CONCAT(ROUND(100*(1-(h.montant/d.prix)),0),'% : ',",
            "        h.reductions) AS '", _reductions, "'",
            " FROM ", achat, " h",
            " INNER JOIN ", salle, " s USING (", id_salle, ")",
            " INNER JOIN ", personne, " p USING (", id_personne, ")",
            " INNER JOIN ", locataire, " o USING (", id_personne, ")",
            "  LEFT JOIN ", devis, " v USING (", id_devis, ")",
            "  LEFT JOIN ", facture, " u USING (", id_facture, ")",
            " WHERE h.", id_personne, " = ?"),

    locationsPers(locationS, " WHERE l."+id_personne+" = ( @idpers := ?)"
              + " OR l."+id_acheteur+" = @idpers"),

    /**
     * Matches the room name or the person's full name, with the latest end date first.
     */
    locationSrch(locationS, " WHERE s."+nom+" LIKE ( @filter := '%' ? '%' )"
            + " OR CONCAT(p."+nom+",' ',p."+prenom+") LIKE @filter"
            + " ORDER BY l."+fin+" DESC" + LIMIT),

// *** DEVIS
    devisS(true, new Object[]{id_personne}, new TableView[]{devis, personne}),
    devisPers(devisS, " WHERE v.id_personne = ?"),
    /**
     * UNIX_TIMESTAMP differences are in seconds, so 31536000 keeps quotes younger than 365 days.
     */
    devisPersYear(devisPers, " AND UNIX_TIMESTAMP(CURDATE())-UNIX_TIMESTAMP(v.ctime) < 31536000"),
    devisCompta(devisS, " WHERE v."+ctime+" BETWEEN ? AND ?"),

// *** FACTURES
    factureS(true, new Object[]{id_personne}, new TableView[]{facture, personne}),
    facturePers(factureS, " WHERE u.id_personne = ?"),
    /**
     * Invoices of the last 36 weeks, counted across the turn of the year.
     */
    facturePersYear(facturePers, " AND TIMESTAMPDIFF(WEEK, u.ctime, CURDATE()) < 36"),
    facturesCompta(factureS, " WHERE u."+ctime+" BETWEEN ? AND ?"),

// *** PAIEMENTS
    paiementS(true, new Object[]{
            id_devis, " ON m."+id_facture+" = u."+id_facture
    }, new TableView[]{paiement, devis, facture}),
    /**
     * LIMIT is appended after the person filter, so only a capped number of payments is returned.
     */
    paiementsPers(paiementS, " WHERE m."+id_personne+" = ?" + LIMIT),

    paiementsCompta(paiementS, " WHERE m."+ctime+" BETWEEN ? AND ?"),
    
    /**
     * The first parameter is the amount. The second is a time that must lie within 2 seconds of
     * ctime. The third is the person id that ends the comment, as decompteComment writes it.
     */
    paiementDecompt(VarArgs.varArgs,
            "SELECT * FROM ", paiement, " m",
            " INNER JOIN ", personne, " payeur USING (id_personne)",
            " WHERE m.montant = ? ", " AND ABS(TO_SECONDS(m.ctime)-TO_SECONDS(?)) <= 2", " AND ",
            PaiementHelper.DECOMPTE_COMMENT_MATCHES
    ),

// *** BALANCE
    balanceOne(
            "SELECT SUM(montant) FROM (" +
                    "  ( SELECT montant from paiement WHERE id_personne = ( @pers := ? ))" +
                    "  UNION ALL" +
                    "  ( SELECT -montant from achat WHERE id_personne = @pers )" +
                    " ) t"
  ),

    /**
     * Unlike balanceOne, also subtracts location amounts. A person found in only one of the three
     * tables still gets a row.
     */
    balanceAll(
            "SELECT persB, SUM(montant) FROM (" +
            "  ( SELECT id_personne   AS 'persB', montant AS 'montant' from paiement )" +
            "  UNION ALL" +
            "  ( SELECT id_personne AS 'persB', -montant AS 'montant' from achat )"+
            "  UNION ALL" +
            "  ( SELECT id_personne AS 'persB', -montant AS 'montant' from location )"+
            " ) t GROUP BY persB"),

    /**
     * Takes a sponsor id and sums 30% of the purchases its sponsored eleves made within a year of
     * their personne record's ctime.
     */
    debug_credit_parrainage(
            "SELECT 0.3*SUM(h.montant)" +
                    " FROM personne p" +
                    " INNER JOIN eleve e USING(id_personne)" +
                    " INNER JOIN achat h USING (id_personne)" +
                    " WHERE e.id_parrain = ?" +
                    " AND h.ctime < DATE_ADD(p.ctime, INTERVAL 1 YEAR);"),

    /**
     * SHOW COLUMNS with LIKE returns the row describing the named column of paiement, including
     * its Type text.
     */
    enumPaiement("SHOW columns from "+paiement+" LIKE ?"),
    enumCours("SHOW columns from "+cours+" LIKE ?"),

    /**
     * The inner JOIN leaves out persons who have no payment.
     */
    persTotPaiement("SELECT id_personne, nom, prenom, SUM(montant) as tot_paiement FROM " +
            personne + " p JOIN " + paiement + " m USING (id_personne)" +
            "GROUP BY id_personne"),
    /**
     * Wraps persTotPaiement as a subquery; the second inner join further drops persons without a
     * purchase.
     */
    persTotAchat(
            "SELECT id_personne, nom, prenom, tot_paiement," +
            "SUM(montant) as tot_achat FROM (",
            persTotPaiement, ") AS p JOIN " + achat + " h USING (id_personne) GROUP BY id_personne"),

    /**
     * Returns its single parameter as a one-row result.
     */
    displayNumber("SELECT ?");

    /** the chain to be passed to the statement preparation */
    private String query = null;
    /** the tables this query reads from */
    private TableView[] related = new TableView[] {};

    /** parameters of a query built by TableView.selectSmartQuery */
    private boolean smartIsLeftJoin;
    /**
     * The join elements handed to selectSmartQuery, one for each table after the first.
     */
    private Object[] smartJoin;
    /**
     * A non-null value marks a smart query; getQuery checks it before qElts.
     */
    private TableView[] smartTables;

    /** elements of a query built by DatabaseHelper.buildQuery */
    private Object[] qElts;

    /**
     * Shows "null" after the constant's name when the query has not been built yet or the cache
     * was dropped.
     */
    public String getDebug() {
        return "Query." + name() + ": " + query;
    }

    @Override
    public String getName() {
        return name();
    }

    /**
     * hack to pass vararg into enum
     */
    public static final class VarArgs {
        /**
         * Always null; only its type matters, steering overload resolution to the element-list
         * constructor.
         */
        public static final VarArgs varArgs = null;
    }

    /**
     * The marker's value is ignored. The elements are kept for buildQuery and scanned for the
     * tables the query reads.
     */
    Query(VarArgs marker, Object... qElts) {
        this.qElts = qElts;

        List<TableView> relatedList = new ArrayList<>();
        for (Object o : qElts) {
            if (o instanceof TableView) {
                relatedList.add((TableView) o);
            } else if (o instanceof Query) {
                // A nested constant contributes its own tables; it is declared earlier, so its
                // related array is already set.
                relatedList.addAll(Arrays.asList(((Query) o).getRelated()));
            }
        }

        // The empty initial array only supplies the element type; toArray returns a new array of
        // the right size.
        related = relatedList.toArray(related);
    }

    Query(TableView table) {
        // new String[0] selects the Object[] constructor, giving a smart inner-join query with no
        // join elements.
        this(new String[0], table);
    }

    /**
     * Fixed SQL: qElts and smartTables stay null, so getQuery returns this string and dropCache
     * keeps it.
     */
    Query(String query, TableView... related) {
        this.query = query;
        this.related = related;
    }

    Query(Object join, TableView... tables) {
        // Wraps a single join element so it takes the same path as a join list.
        this(new Object[]{join}, tables);
    }
    Query(Object[] join, TableView... tables) {
        this(false, join, tables);
    }

    Query(boolean isLeftJoin, Object[] join, TableView... tables) {
        this.smartIsLeftJoin = isLeftJoin;
        this.smartJoin = join;
        this.smartTables = tables;
        // The smart query reads exactly the tables it joins.
        this.related = tables;
    }

    Query(Query begin, String end) {
        // An empty prefix turns "extend a query with a suffix" into the three-part form.
        this("", begin, end);
    }
    Query(String begin, Query middle, String end) {
        // Passing the typed marker routes the three parts to the element-list constructor, which
        // also gathers the middle query's tables.
        this(VarArgs.varArgs, begin, middle, end);
    }

    /**
     * registers the listener on the related tables, then selects
     * @param listen a QueryTableListener
     * @return the selects
     */
    public ResultSet selectAndListen(TableView.QueryTableListener listen,
                                     Object... selectParams) throws SQLException {
        // Registration happens first, so it stays in place even when the select then throws.
        listen(listen);
        return select(selectParams);
    }

    public void listen(TableView.QueryTableListener listen) {
        // Adds the listener to every recorded table; a constant with no tables registers nothing.
        for (TableView t : related) {
            t.addQueryTableListener(listen);
        }
    }
    
    public TableView[] getRelated() {
        return related;
    }

    public TableView getFirstRelated() {
        // Returns null when no table is recorded, as for the fixed-string constants here.
        return related.length == 0 ? null : related[0];
    }

    public ResultSet selectSafe(Object... params) {
        try {
            return select(params);
        } catch (SQLException e) {
            // Swallows the exception, so callers receive null on failure and must test for it.
            return null;
        }
    }

    /**
     * @param params the param to fill the "?" of this query
     * @return the executed statement
     */
    public PreparedStatement execute(Object... params) throws SQLException {
        // Passes the constant's name with the lazily built SQL, so the first call may trigger the
        // build.
        return DatabaseHelper.get().executePrepared(
                DatabaseHelper.StatementType.SELECT,
                name(),
                getQuery(),
                params);
    }

    @Override
    public ResultSet retrieveData(Object... params) throws SQLException {
        return this.select(params);
    }

    /**
     * Low level method to get the result of the query within a resultset
     * @param params parameters to add to this instance query
     * @return the result
     */
    public ResultSet select(Object... params) throws SQLException {
        // Runs the prepared statement and hands back its current result set.
        return execute(params).getResultSet();
    }

    public int execAndCount(Object... params) throws SQLException {
        // Returns the update count that JDBC reports for the executed statement.
        return execute(params).getUpdateCount(); }

    /** builds the query on first use and caches it */
    public String getQuery() throws SQLException {
        if (query == null) {
            // Smart construction is checked first; a constant sets either smartTables or qElts,
            // never both.
            if (smartTables != null) {
                query = TableView.selectSmartQuery(smartIsLeftJoin, smartJoin, smartTables);
            } else if (qElts != null) {
                query = DatabaseHelper.buildQuery(qElts);
            }
        }
        return query;
    }

    /** only built queries are dropped, fixed strings are kept */
    private void dropCacheImpl() {
        // Fixed strings have no source to be rebuilt from, so they are left in place.
        if (smartTables != null || qElts != null)
            query = null;
    }

    /**
     * Drop the cache: the dropped queries are rebuilt on their next use.
     */
    public static void dropCache() {
        // Clears every built constant; each one is rebuilt from its stored elements on its next
        // getQuery.
        for(Query q : values()) {
            q.dropCacheImpl();
        }
    }

}
