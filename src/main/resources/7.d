Second outpost. The enemy comes from the north with faster fighters. Build generators before weapons.
