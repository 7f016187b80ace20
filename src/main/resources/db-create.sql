-- FeelingBetter database creation script (schema version 12).
-- Run by DatabaseHelper.recreateDatabase through ScriptRunner, before the catalog is selected, and
-- read by io/db/ORMCreator to generate the classes of model/autogen. To keep both readers working:
--   * one statement per line, each line ending with a semicolon, comments on lines of their own,
--   * table and column names are the TableView and Col constant names, without backticks,
--   * types are upper-case DataTypes names (ORMCreator reads SET as ENUM),
--   * foreign keys are written ", FOREIGN KEY (c) REFERENCES t (c)" with no CONSTRAINT name,
--   * column order is the order of the generated classes (positional inserts and reads rely on it),
--   * tables are created after the tables they reference.
-- Recreating the database drops every table of the schema: all data is lost.

CREATE DATABASE IF NOT EXISTS feelingbetter DEFAULT CHARACTER SET utf8;
USE feelingbetter;

SET FOREIGN_KEY_CHECKS = 0;
DROP TABLE IF EXISTS feelingversion;
DROP TABLE IF EXISTS pres_location;
DROP TABLE IF EXISTS location;
DROP TABLE IF EXISTS salle;
DROP TABLE IF EXISTS reduction;
DROP TABLE IF EXISTS paiement;
DROP TABLE IF EXISTS presence;
DROP TABLE IF EXISTS achat;
DROP TABLE IF EXISTS facture;
DROP TABLE IF EXISTS devis;
DROP TABLE IF EXISTS cours_modif;
DROP TABLE IF EXISTS cours;
DROP TABLE IF EXISTS stage;
DROP TABLE IF EXISTS discipline;
DROP TABLE IF EXISTS categorie;
DROP TABLE IF EXISTS package_desc;
DROP TABLE IF EXISTS produit_desc;
DROP TABLE IF EXISTS locataire;
DROP TABLE IF EXISTS professeur;
DROP TABLE IF EXISTS eleve;
DROP TABLE IF EXISTS personne;
SET FOREIGN_KEY_CHECKS = 1;

CREATE TABLE personne (id_personne INT NOT NULL AUTO_INCREMENT, civilite ENUM('Mr','Mme','Mlle'), nom VARCHAR(50) NOT NULL, prenom VARCHAR(50) NOT NULL, naissance DATE, adresse TINYTEXT, complement TINYTEXT, code_postal VARCHAR(10), ville VARCHAR(50), tel_portable VARCHAR(30), tel_domicile VARCHAR(30), tel_travail VARCHAR(30), email VARCHAR(50), notes TINYTEXT, photo_path TINYTEXT, ctime TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP, db_tot_paiement NUMERIC(10,2), db_tot_achat NUMERIC(10,2), db_balance NUMERIC(10,2), PRIMARY KEY (id_personne)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE eleve (id_personne INT NOT NULL, etudiant DATE, competiteur BOOL, en_formation BOOL, certif_medic BOOL, id_parrain INT, id_conjoint INT, id_parent INT, info_feeling ENUM('Autre','Ami','Internet','Flyer','Pub'), mtime TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, PRIMARY KEY (id_personne), FOREIGN KEY (id_personne) REFERENCES personne (id_personne) ON DELETE CASCADE, FOREIGN KEY (id_parrain) REFERENCES personne (id_personne) ON DELETE SET NULL, FOREIGN KEY (id_conjoint) REFERENCES eleve (id_personne) ON DELETE SET NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE professeur (id_personne INT NOT NULL, actif BOOL, PRIMARY KEY (id_personne), FOREIGN KEY (id_personne) REFERENCES personne (id_personne) ON DELETE CASCADE) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE locataire (id_personne INT NOT NULL, entreprise VARCHAR(50), siret VARCHAR(50), fn_contact VARCHAR(50), PRIMARY KEY (id_personne), FOREIGN KEY (id_personne) REFERENCES personne (id_personne) ON DELETE CASCADE) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE produit_desc (id_produit INT NOT NULL AUTO_INCREMENT, type CHAR(1) NOT NULL, nom_produit VARCHAR(200) NOT NULL, prix NUMERIC(10,2) NOT NULL, debut DATE NOT NULL, fin DATE NOT NULL, ctime TIMESTAMP NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_produit)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE package_desc (id_produit INT NOT NULL, type CHAR(1) NOT NULL, regex_categorie TINYTEXT, regex_discipline TINYTEXT, nb_cours INT, PRIMARY KEY (id_produit, type), FOREIGN KEY (id_produit) REFERENCES produit_desc (id_produit) ON DELETE CASCADE) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE categorie (id_categorie INT NOT NULL AUTO_INCREMENT, nom_categorie VARCHAR(200) NOT NULL, PRIMARY KEY (id_categorie)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE discipline (id_discipline INT NOT NULL AUTO_INCREMENT, nom_discipline VARCHAR(200) NOT NULL, PRIMARY KEY (id_discipline)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE stage (id_stage INT NOT NULL AUTO_INCREMENT, nom_stage VARCHAR(200) NOT NULL, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_stage)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE cours (id_cours INT NOT NULL AUTO_INCREMENT, id_stage INT, id_categorie INT, id_discipline INT, id_professeur INT, nom_cours VARCHAR(200) NOT NULL, debut DATE NOT NULL, fin DATE NOT NULL, debut_heure TIME NOT NULL, fin_heure TIME NOT NULL, jours SET('lundi','mardi','mercredi','jeudi','vendredi','samedi','dimanche'), montant_paye NUMERIC(10,2) NOT NULL, commentaire TINYTEXT, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_cours), FOREIGN KEY (id_stage) REFERENCES stage (id_stage) ON DELETE SET NULL, FOREIGN KEY (id_categorie) REFERENCES categorie (id_categorie) ON DELETE SET NULL, FOREIGN KEY (id_discipline) REFERENCES discipline (id_discipline) ON DELETE SET NULL, FOREIGN KEY (id_professeur) REFERENCES professeur (id_personne) ON DELETE SET NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE cours_modif (id_cours INT NOT NULL, instance DATE NOT NULL, action ENUM('SUPPRESSION','REMPLACEMENT'), id_remplacant INT, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_cours, instance), FOREIGN KEY (id_cours) REFERENCES cours (id_cours) ON DELETE CASCADE, FOREIGN KEY (id_remplacant) REFERENCES professeur (id_personne) ON DELETE SET NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE devis (id_devis INT NOT NULL AUTO_INCREMENT, id_personne INT NOT NULL, num_devis INT NOT NULL, nom_devis VARCHAR(20) NOT NULL, fichier VARCHAR(50), edite DATE, montant INT, commentaire TINYTEXT, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_devis), FOREIGN KEY (id_personne) REFERENCES personne (id_personne)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE facture (id_facture INT NOT NULL AUTO_INCREMENT, id_personne INT NOT NULL, num_facture INT NOT NULL, nom_facture VARCHAR(20) NOT NULL, fichier VARCHAR(50), montant INT, commentaire TINYTEXT, annulee BOOL NOT NULL DEFAULT FALSE, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_facture), FOREIGN KEY (id_personne) REFERENCES personne (id_personne)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE achat (id_achat INT NOT NULL AUTO_INCREMENT, id_personne INT NOT NULL, id_produit INT NOT NULL, reductions TINYTEXT, montant NUMERIC(10,2) NOT NULL, debut DATE NOT NULL, fin DATE NOT NULL, commentaire TINYTEXT, id_devis INT, id_facture INT, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_achat), FOREIGN KEY (id_personne) REFERENCES personne (id_personne), FOREIGN KEY (id_produit) REFERENCES produit_desc (id_produit), FOREIGN KEY (id_devis) REFERENCES devis (id_devis) ON DELETE SET NULL, FOREIGN KEY (id_facture) REFERENCES facture (id_facture) ON DELETE SET NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE presence (id_presence INT NOT NULL AUTO_INCREMENT, id_eleve INT NOT NULL, id_cours INT NOT NULL, instance DATE NOT NULL, id_achat INT, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_presence), FOREIGN KEY (id_eleve) REFERENCES eleve (id_personne), FOREIGN KEY (id_cours) REFERENCES cours (id_cours), FOREIGN KEY (id_achat) REFERENCES achat (id_achat) ON DELETE SET NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE paiement (id_paiement INT NOT NULL AUTO_INCREMENT, id_personne INT NOT NULL, montant NUMERIC(10,2) NOT NULL, type ENUM('CASH','CB','CHEQUE','AVOIR','CHEQUE VACANCES','DECOMPTE','CREDIT PARRAINAGE'), acheteur VARCHAR(50), numero VARCHAR(50), banque VARCHAR(50), encaissement DATE, quoi ENUM('COURS','STAGE','FORMATION','LOCATION','IMPORT'), commentaire TINYTEXT, id_devis INT, id_facture INT, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_paiement), FOREIGN KEY (id_personne) REFERENCES personne (id_personne), FOREIGN KEY (id_devis) REFERENCES devis (id_devis) ON DELETE SET NULL, FOREIGN KEY (id_facture) REFERENCES facture (id_facture) ON DELETE SET NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE reduction (id_reduction INT NOT NULL AUTO_INCREMENT, nom_reduction VARCHAR(200) NOT NULL, val NUMERIC(10,2) NOT NULL, arrondi NUMERIC(10,2) NOT NULL, cumulable BOOL, regex_type TINYTEXT, regex_nom TINYTEXT, categorie_f TINYTEXT, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_reduction)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE salle (id_salle INT NOT NULL AUTO_INCREMENT, nom_salle VARCHAR(200) NOT NULL, tarif_sem_ht NUMERIC(10,2) NOT NULL, tarif_sem_soir_ht NUMERIC(10,2) NOT NULL, tarif_wke_ht NUMERIC(10,2) NOT NULL, tarif_wke_soir_ht NUMERIC(10,2) NOT NULL, superficie NUMERIC(10,2), ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_salle)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE location (id_location INT NOT NULL AUTO_INCREMENT, id_personne INT NOT NULL, id_acheteur INT, id_salle INT NOT NULL, debut DATE NOT NULL, fin DATE NOT NULL, jours SET('lundi','mardi','mercredi','jeudi','vendredi','samedi','dimanche'), debut_heure TIME NOT NULL, fin_heure TIME NOT NULL, nb_heures NUMERIC(10,2), montant NUMERIC(10,2), commentaire TINYTEXT, id_devis INT, ctime TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (id_location), FOREIGN KEY (id_personne) REFERENCES locataire (id_personne), FOREIGN KEY (id_acheteur) REFERENCES personne (id_personne) ON DELETE SET NULL, FOREIGN KEY (id_salle) REFERENCES salle (id_salle)) ENGINE=InnoDB DEFAULT CHARSET=utf8;

CREATE TABLE pres_location (id_location INT NOT NULL, jour DATE NOT NULL, presence ENUM('Présent','Absence prévue','Absence facturée'), PRIMARY KEY (id_location, jour), FOREIGN KEY (id_location) REFERENCES location (id_location) ON DELETE CASCADE) ENGINE=InnoDB DEFAULT CHARSET=utf8;

-- Schema version, one row read by DatabaseHelper with SELECT * and updated without WHERE.
-- The CREATE TABLE sits in a MySQL executable comment so that ORMCreator, whose SQL parser skips
-- comments, only sees "SELECT 12 AS version" and generates no class for this table, while MySQL runs the
-- whole line as CREATE TABLE ... SELECT, which creates the table and inserts its row. Keep the
-- value equal to DatabaseConstants.VERSION.
/*!40000 CREATE TABLE feelingversion (version INT NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8 */ SELECT 12 AS version;
