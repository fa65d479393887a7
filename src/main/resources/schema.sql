-- The tables the backup scheduler reads and writes, with the columns it uses.
create table v_schsettings (key varchar(30) primary key, value varchar(30));
create table v_del_job (routerID varchar(100));
create table cr_networkelement (networkelementid varchar(100) primary key, role varchar(50), lifecyclestate varchar(50), adminstate varchar(50), elementtype varchar(100));
create table cr_elementtype (type varchar(100) primary key, elementtypegroupname varchar(100));
create table cr_elementtypegroup (name varchar(100) primary key);
create table v_memorytypes (type varchar(100), targettype varchar(50), memorytype varchar(100));
create table v_perouter (networkelementid varchar(100) primary key, schpolicyname varchar(100));
create table v_cerouter (networkelementid varchar(100) primary key, schpolicyname varchar(100));
create table v_switch (networkelementid varchar(100) primary key, schpolicyname varchar(100));
create table v_schedulingpolicy (schedulingpolicyname varchar(100) primary key, periodicity int, startingtime timestamp, backupsnumber int);
create table v_backupref (eqid varchar(100), retrievalname varchar(50), creationtime timestamp, configtime timestamp, createdby varchar(100));
create table v_equipmentconfiguration (equipmentid varchar(100), timestamp timestamp, dirtyflag varchar(30));
create table v_isp (idname varchar(100) primary key, ip varchar(100));

-- The scheduler starts when it reads stop = 'false'; clearing a key updates its row.
insert into v_schsettings values ('stop', 'false');
insert into v_schsettings values ('reload', null);
insert into v_schsettings values ('delete', null);
-- startJob reads the provider row 'ISPID'; with no ip it sends this host's address.
insert into v_isp values ('ISPID', null);
